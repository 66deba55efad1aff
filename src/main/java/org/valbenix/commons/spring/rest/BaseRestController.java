/*
 * Base for REST controllers that maps a thrown HttpNoContentException to an empty 204 No Content
 * response in any subclass.
 */
package org.valbenix.commons.spring.rest;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

public abstract class BaseRestController {

    @ExceptionHandler(HttpNoContentException.class)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    protected void handleException(HttpNoContentException ex, HttpServletResponse response) {
        return; 
    }

}
