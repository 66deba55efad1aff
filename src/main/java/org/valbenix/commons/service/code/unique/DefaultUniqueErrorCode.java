/*
 * Error code whose value is a random UUID string, fixed when the instance is created, so each
 * instance carries its own code.
 */
package org.valbenix.commons.service.code.unique;

import java.util.UUID;

public final class DefaultUniqueErrorCode implements UniqueErrorCode<String>{


	private static final long serialVersionUID = -1503872878783296921L;
	
	
	private final String code=UUID.randomUUID().toString();
	
	public String getCode(){
		return code;
	}
	
	@Override
	public String toString(){
		return this.getCode();
	}

}
