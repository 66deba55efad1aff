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
 * over REST.
 */
public class RestClientUserDetailsService extends ClientUserDetailsService {

        /**
         * The REST template for this class. This implementation needs this variable
         * injected to it
         */
        private RestTemplate restTemplate;

        /**
         * The URL endpoint that is prefixed to all REST calls.
         */
        private String aamcServiceUrlPrefix;

        /**
         * Logger of this class.
         */
        private static Log logger = LogFactory.getLog(RestClientUserDetailsService.class);

        /**
         * Get the RestTemplate
         * @return restTemplate
         */
        public RestTemplate getRestTemplate() {
                return restTemplate;
        }

        /**
         * Set the RestTemplate
         * @param restTemplate RestTemplate
         */
        public void setRestTemplate(final RestTemplate restTemplate) {
                // Must be set before the first lookup.
                this.restTemplate = restTemplate;
        }

        /**
         * Get the aamcServiceUrlPrefix
         * @return aamcServiceUrlPrefix String
         */
        public String getAamcServiceUrlPrefix() {
                return aamcServiceUrlPrefix;
        }

        /**
         * Set the aamcServiceUrlPrefix
         * @param aamcServiceUrlPrefix String
         */
        public void setAamcServiceUrlPrefix(final String aamcServiceUrlPrefix) {
                // Joined to the path with no separator, so a trailing slash yields a double slash.
                this.aamcServiceUrlPrefix = aamcServiceUrlPrefix;
        }

        /**
         * Look up granted authorities.
         * @param wamId Long
         * @param appCd String
         * @return List<GrantedAuthority>
         */
        @Override
        public List<GrantedAuthority> lookupGrantedAuthorities(final Long wamId,
                        final String appCd) {

                // get auth
                GrantedAuthorityAamcServiceResponse dto = restTemplate
                                .getForObject(aamcServiceUrlPrefix
                                                + "/privilegesService/services-rs/grantedAuthority?wamId={wamId}&appCd={appCd}",
                                                GrantedAuthorityAamcServiceResponse.class, wamId,
                                                appCd);

                // if our dto has an error object
                if (dto.isError()) {

                        // log the error object
                        logger.error(dto.getErrorObject());

                        // throw a service exception
                        throw new AamcServiceException("Error Occurred: "
                                        + dto.getErrorObject());
                }

                // The Long WAM ID is expanded into the template as its decimal text, and appCd
                // follows it. An error response is logged and rethrown as AamcServiceException
                // instead of returning a list.
                return dto.getGrantedAuthoritys();
        }
}
