package org.valbenix.commons.service;

import java.util.List;

import org.valbenix.commons.service.exception.AamcServiceException;
import org.valbenix.commons.service.support.GrantedAuthorityAamcServiceResponse;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.client.RestTemplate;

/**
 * Class to be used for applications that use the AAMC privileges service
 * over REST
 *
 */
public class RestApplicationUserDetailsService extends
                                              ApplicationUserDetailsService {

        /**
         * The REST template for this class. This implementation needs this
         * variable injected to it
         */
        private RestTemplate restTemplate;

        /**
         * The URL endpoint that is prefixed to all REST calls.
         */
        private String aamcServiceUrlPrefix;

        /**
         * Logger of this class.
         */
        private static Log logger = LogFactory
                        .getLog(RestApplicationUserDetailsService.class);

        /**
         * @return restTemplate
         */
        public RestTemplate getRestTemplate() {
                return restTemplate;
        }

        /**
         * @param restTemplate
         *            RestTemplate
         */
        public void setRestTemplate(final RestTemplate restTemplate) {
                // Must be set before the first lookup.
                this.restTemplate = restTemplate;
        }

        /**
         * @return aamcServiceUrlPrefix String
         */
        public String getAamcServiceUrlPrefix() {
                return aamcServiceUrlPrefix;
        }

        /**
         * @param aamcServiceUrlPrefix
         *            String
         */
        public void setAamcServiceUrlPrefix(final String aamcServiceUrlPrefix) {
                // Joined to the path with no separator, so a trailing slash yields a double slash.
                this.aamcServiceUrlPrefix = aamcServiceUrlPrefix;
        }

        /**
         * @param wamId
         *            String
         * @param appCd
         *            String
         * @return List<GrantedAuthority>
         */
        @Override
        public List<GrantedAuthority> lookupGrantedAuthorities(
                        final String wamId, final String appCd) {

                // get auth
                GrantedAuthorityAamcServiceResponse dto = restTemplate
                                .getForObject(aamcServiceUrlPrefix
                                                + "/privilegesService/services-rs/grantedAuthority?wamId={wamId}&appCd={appCd}",
                                                GrantedAuthorityAamcServiceResponse.class,
                                                wamId, appCd);

                // if our dto has an error object
                if (dto.isError()) {

                        // log the error object
                        logger.error(dto.getErrorObject());

                        // throw a service exception
                        throw new AamcServiceException("Error Occurred: "
                                        + dto.getErrorObject());
                }

                // The GET fills {wamId} and {appCd} in order from the trailing arguments, and
                // RestTemplate URL-encodes them. A response flagged as an error is logged and
                // rethrown as AamcServiceException, so a list is returned only from a non-error
                // response.
                return dto.getGrantedAuthoritys();
        }
}
