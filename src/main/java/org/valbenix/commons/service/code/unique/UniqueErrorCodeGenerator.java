/*
 * Source of UniqueErrorCode instances, with the code type left open.
 */
package org.valbenix.commons.service.code.unique;

public interface UniqueErrorCodeGenerator{

	UniqueErrorCode<?> getUniqueErrorCode();
	
}
