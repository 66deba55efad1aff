/*
 * Runtime exception that doubles as the JSON error body: Jackson auto-detection is switched off,
 * so only id, errors, status and getMessage (written as "message") are serialized. Constructors
 * chain down to a message plus cause, and either replace the error list or append to the initial
 * empty one.
 */
package org.valbenix.commons.service.exception;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
public class AamcServiceException extends RuntimeException{


	private static final long serialVersionUID = 4246852503508279338L;

	@JsonProperty
	private String id;
	
	/**
	 * Starts empty so the single-error constructors can append; the list constructors and
	 * setErrors replace it, possibly with null.
	 */
	@JsonProperty
	private List<ServiceError> errors = new ArrayList<ServiceError>();

	@JsonProperty
	private int status;
	

	public AamcServiceException(String msg, Throwable t, List<ServiceError> errors) {
		this(msg, t);
		this.errors=errors;
	}
	
	public AamcServiceException(String msg, Throwable t, ServiceError error) {
		this(msg, t);
		errors.add(error);
	}
	
	public AamcServiceException(String msg, Throwable t){
		super(msg, t);
	}
	
	/**
	 * The cause is null on this path, so getCause returns null.
	 */
	public AamcServiceException(ServiceError error) {
		this("AAMC Service Error", null, error);
	}
	
	public AamcServiceException(String msg, List<ServiceError> errors)
	{
		this(msg);
		this.errors=errors;
	}

	/**
	 * Passes a new bare Throwable as cause, so getCause is never null for exceptions built from a
	 * message alone.
	 */
	public AamcServiceException(String msg){
		this(msg, new Throwable());
	}
	
	@JsonProperty("message")
	public String getMessage(){
		return super.getMessage();
	}	
	
	
	public String getId() {
		return id;
	}

	public List<ServiceError> getErrors() {
		return errors;
	}

	public int getStatus() {
		return status;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setErrors(List<ServiceError> errors) {
		this.errors = errors;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	

	
}
