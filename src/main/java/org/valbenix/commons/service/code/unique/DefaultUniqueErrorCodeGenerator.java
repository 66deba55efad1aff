/*
 * Spring component that hands out a new DefaultUniqueErrorCode, and so a fresh random UUID, on
 * every call.
 */
package org.valbenix.commons.service.code.unique;

import org.springframework.stereotype.Component;

@Component("defaultUniqueErrorCodeGenerator")
public class DefaultUniqueErrorCodeGenerator implements UniqueErrorCodeGenerator{

	public UniqueErrorCode<String> getUniqueErrorCode(){
		return new DefaultUniqueErrorCode();
	}
	
}
