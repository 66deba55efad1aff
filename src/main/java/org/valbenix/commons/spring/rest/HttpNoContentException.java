/*
 * Unchecked exception signalling an empty result; RestUtils.checkNullValue throws it and
 * BaseRestController turns it into a 204 response.
 */
package org.valbenix.commons.spring.rest;

public class HttpNoContentException extends RuntimeException {

   
    private static final long serialVersionUID = -7535748565220097191L;

    public HttpNoContentException() {
        super();
    }

    public HttpNoContentException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public HttpNoContentException(String message) {
        super(message);
    }
    
    public HttpNoContentException(Throwable cause) {
        super(cause);
    }
}
