package org.valbenix.commons.service;

import java.util.List;

import org.valbenix.commons.service.exception.AamcServiceException;
import org.valbenix.commons.service.support.GrantedAuthorityAamcServiceResponse;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation which closely models the one delivered in {@link  org.valbenix.commons.service.RestApplicationUserDetailsService}
 * Note that it extends our base {@link org.valbenix.commons.service.AamcRequestHeaderAuthenticationFilter}
 */
public class ServiceAppAamcRequestHeaderAuthenticationFilter extends AamcRequestHeaderAuthenticationFilter {

	/**
	 * Logger.
	 */
	private static Log logger = LogFactory
			.getLog(ServiceAppAamcRequestHeaderAuthenticationFilter.class);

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
	 * @param restTemplate
	 *            RestTemplate
	 */
	public void setRestTemplate(final RestTemplate restTemplate) {
		// Must be set before the filter handles its first request.
		this.restTemplate = restTemplate;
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
	 * @param userApplication
	 *            String
	 * @return List<GrantedAuthority>
	 */
	@Override
	public List<GrantedAuthority> loadGrantedAuthorities(final String wamId,
			final String userApplication) {

		// Runs once for each request that carries an ID. wamId is the numeric app header when
		// present, else the principal header. userApplication is the filter's configured field,
		// which the parameter shadows. An error response is rethrown as AamcServiceException.
		GrantedAuthorityAamcServiceResponse dto = restTemplate
				.getForObject(
						aamcServiceUrlPrefix
								+ "/privilegesService/services-rs/grantedAuthority?wamId={wamId}&appCd={appCd}",
						GrantedAuthorityAamcServiceResponse.class, wamId,
						userApplication);

		// if our dto has an error object
		if (dto.isError()) {

			// log the error object
			logger.error(dto.getErrorObject());

			// throw a service exception
			throw new AamcServiceException("Error Occurred: "
					+ dto.getErrorObject());
		}

		// return authorities
		return dto.getGrantedAuthoritys();
	}
}
