package org.valbenix.commons.spring.security.opensso;

/**
 * The parts of the goto URL that the SSO server sends the user back to. Each part that is left
 * null is taken from the request by {@link OpenSSOGotoUrlWriter}; a gotoUrl replaces them all.
 */
public class OpenSSOGotoUrlBuilder {
    /**
     * A plain holder. Nothing here checks or combines the values; each is kept exactly as set.
     */
    private String gotoUrl;
    private String scheme;
    private String serverName;
    /**
     * Held as a String, with no range or number check in this class.
     */
    private String serverPort;
    private String webContext;
    private String filterProcessesUrl;

    public String getGotoUrl() {
        return gotoUrl;
    }

    public void setGotoUrl(String gotoUrl) {
        this.gotoUrl = gotoUrl;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getWebContext() {
        return webContext;
    }

    public void setWebContext(String webContext) {
        this.webContext = webContext;
    }

    public String getFilterProcessesUrl() {
        return filterProcessesUrl;
    }

    public void setFilterProcessesUrl(String filterProcessesUrl) {
        this.filterProcessesUrl = filterProcessesUrl;
    }
}
