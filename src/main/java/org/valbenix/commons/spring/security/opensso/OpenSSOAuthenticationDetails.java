/*
 * Along with the standard remote address and session details, captures the SSO token from the
 * iPlanetDirectoryPro cookie and the APP_CODE request parameter when the object is built, so later
 * authentication steps can read both.
 */
package org.valbenix.commons.spring.security.opensso;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Augments {@link WebAuthenticationDetails} to include SSO token currently
 * applied to client via a {@link Cookie} value.
 *
 */
public class OpenSSOAuthenticationDetails extends WebAuthenticationDetails {
	private static final long serialVersionUID = -7516069577073431898L;
	private String ssoToken;
	private String appCode;
	private static Log logger = LogFactory.getLog(OpenSSOAuthenticationDetails.class);

	public OpenSSOAuthenticationDetails(HttpServletRequest request) {
		super(request);
		doPopulateAdditionalInformation(request);
	}
	
	 protected void doPopulateAdditionalInformation(HttpServletRequest request)  {
		// Takes the first cookie with the same name the pre-authentication filter reads; ssoToken
		// stays null if the request has no cookies or no such cookie.
		Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {

			for (Cookie c : cookies) { 
				if (c.getName().equals("iPlanetDirectoryPro")) {
					ssoToken = c.getValue();
					break;
				}
			}
		}
		
		// Null when the request has no such parameter.
		appCode = request.getParameter("APP_CODE");
		
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public String getAppCode() {
		return appCode;
	}


}
