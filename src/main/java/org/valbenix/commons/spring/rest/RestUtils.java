/*
 * Static helpers for reading AamcServiceResponse envelopes: JSON is parsed with a new ObjectMapper
 * on each call, an envelope flagged as error is rethrown as AamcServiceException, and a null value
 * can be turned into HttpNoContentException.
 */
package org.valbenix.commons.spring.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.valbenix.commons.service.exception.AamcServiceException;
import org.valbenix.commons.service.support.AamcServiceResponse;

public class RestUtils {

    /**
     * The error object enters the message by string concatenation, so its toString is what the
     * caller sees; a null response fails with NullPointerException.
     */
    public static <E, T> T getValueObject(AamcServiceResponse<E, T> response) {
        if (response.isError()) {
            throw new AamcServiceException("Error Occurred: " + response.getErrorObject());
        }
        return response.getValueObject();
    }

    public static <T> T transformJsonToGenericObject(String json, TypeReference<T> typeReference) {

        ObjectMapper mapper = new ObjectMapper();
        T returnObject;
        try {
            returnObject = mapper.readValue(json, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return returnObject;
    }

    public static <ERROR, VALUE> VALUE getValueObjectFromAAMCServiceResponse(String json,
            TypeReference<AamcServiceResponse<ERROR, VALUE>> typeReference) {
        ObjectMapper mapper = new ObjectMapper();
        AamcServiceResponse<ERROR, VALUE> returnObject;
        try {
            returnObject = mapper.readValue(json, typeReference);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Only the isError flag decides; an envelope with an error object but error false still
        // returns its value.
        if (returnObject.isError()) {
            throw new AamcServiceException("Error Occurred: " + returnObject.getErrorObject());
        }
        return returnObject.getValueObject();
    }

    public static <VALUE> VALUE checkNullValue(VALUE value) {
        if (value == null) {
            throw new HttpNoContentException("Response value 'null' return HttpStatus.NO_CONTENT");
        }
        return value;
    }
}
