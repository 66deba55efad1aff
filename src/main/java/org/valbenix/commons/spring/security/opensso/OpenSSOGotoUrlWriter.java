/*
 * Builds the URL that OpenSSO should send the browser back to. Both methods return a configured
 * goto URL as written when one is present. Otherwise they assemble scheme, host and port, taking
 * builder values over the request's, and end with either the request URI plus escaped query or
 * just the context path. A null builder means every part comes from the request.
 */
package org.valbenix.commons.spring.security.opensso;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class OpenSSOGotoUrlWriter {
    public static String buildGotoUrl(final HttpServletRequest request, OpenSSOGotoUrlBuilder builder) {
        StringBuffer result = new StringBuffer();
        // A non-empty goto URL short-circuits everything else, including the filter processes URL.
        if (builder != null && builder.getGotoUrl() != null && builder.getGotoUrl().length() > 0) {
            result.append(builder.getGotoUrl());
        } else {
            result.append(builder != null && builder.getScheme() != null ? builder.getScheme() : request.getScheme());
            result.append("://");
            result.append(builder != null && builder.getServerName() != null ? builder.getServerName() : request.getServerName());
            // A configured port is always written, even 80 or 443; only the request's own port is
            // dropped when it is 80 or 443, so 8080 gives ":8080".
            if (builder != null && builder.getServerPort() != null) {
                result.append(":").append(builder.getServerPort());
            } else {
                // If location has default port 80 or 443, leave off port number
                if (request.getServerPort() != 80 && request.getServerPort() != 443) {
                    result.append(":").append(request.getServerPort());
                }
            }
    
            result.append(request.getRequestURI());
            if (StringUtils.isNotEmpty(request.getQueryString())) {
                // The query is escaped so it stays inside one goto parameter: "/app/page" with
                // "a=1&b=2" becomes "/app/page%3Fa=1%26b=2".
                result.append("%3F" + request.getQueryString().replaceAll("&", "%26"));
            }
            // Appended after the escaped query, not before it.
            if (builder != null && builder.getFilterProcessesUrl() != null) {
                result.append(builder.getFilterProcessesUrl());
            }
        }
        return result.toString();
    }
    
    public static String buildHomePageGotoUrl(final HttpServletRequest request, OpenSSOGotoUrlBuilder builder) {
        StringBuffer result = new StringBuffer();
        if (builder != null && builder.getGotoUrl() != null && builder.getGotoUrl().length() > 0) {
            result.append(builder.getGotoUrl());
        } else {
            result.append(builder != null && builder.getScheme() != null ? builder.getScheme() : request.getScheme());
            result.append("://");
            result.append(builder != null && builder.getServerName() != null ? builder.getServerName() : request.getServerName());
            if (builder != null && builder.getServerPort() != null) {
                result.append(":").append(builder.getServerPort());
            } else {
                // If location has default port 80 or 443, leave off port number
                if (request.getServerPort() != 80 && request.getServerPort() != 443) {
                    result.append(":").append(request.getServerPort());
                }
            }
    
            // Ends at the context path, so the user lands on the application's home page rather
            // than the page they were on.
            result.append(request.getContextPath());
        }
        return result.toString();
    }
}
