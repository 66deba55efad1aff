/*
 * Generic envelope holding an optional error object, an optional value and an error flag; the flag
 * is stored as given and not derived from which object is set.
 */
package org.valbenix.commons.service.support;

public class AamcServiceResponse<ERROR,VALUE> {

	private ERROR errorObject;
	private VALUE valueObject;
	private boolean error;
	
	public AamcServiceResponse()
	{
		/*
		 * default constructor required for serialization
		 */
	}
	
	public AamcServiceResponse(ERROR errorObject, VALUE valueObject ,boolean isError)
	{
		this.valueObject=valueObject;
		this.errorObject=errorObject;
		this.error=isError;
	}
	
	/**
	 * 
	 * Optional errorObject
	 */
	public ERROR getErrorObject()
	{
		return this.errorObject;
	}
	/**
	 * 
	 * Optional valueObject
	 */
	public VALUE getValueObject()
	{
		return this.valueObject;
	}
	
	public boolean isError(){
		return error;
	}
}
