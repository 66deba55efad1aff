package org.valbenix.commons.service.code;

import java.io.Serializable;

/**Represents a Service Message Code.  Primarily extended to allow a generic type for the returned code.
 * 
 *
 * @param <T> The type of code the Implementer will use.
 */

public interface ServiceCode<T> extends Serializable{

	/**
	 * @return the code
	 */
	public T getCode();
	
	
}
