/*
 * Replaces Spring's default web details with OpenSSOAuthenticationDetails, so every authentication
 * request built here carries the SSO token and APP_CODE.
 */
package org.valbenix.commons.spring.security.opensso;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class OpenSSOAuthenticationDetailsSource extends WebAuthenticationDetailsSource {

	public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
		return new OpenSSOAuthenticationDetails(context);
	}
	
	
}
