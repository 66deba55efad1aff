package org.valbenix.commons.httpclient;

/**
 * One header of a {@link Response}.
 */
public class ResponseHeader {
    /**
     * Immutable. One Response can hold several headers with the same name, each value as its own
     * entry.
     */
    private final String name;
    private final String value;

    /**
     * @param name the header name
     * @param value the header value
     */
    public ResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the header name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the header value
     */
    public String getValue() {
        return value;
    }
}
