/*
 * Result typed for ResourceKeyCode, built from a return status alone or with a message key string
 * that is wrapped in a new ResourceKeyCode without parameters.
 */
package org.valbenix.commons.service.code;

public class ResourceKeyServiceReturn extends ServiceReturn<ResourceKeyCode>{


	private static final long serialVersionUID = -4007371216428706738L;

	public ResourceKeyServiceReturn(ServiceReturnCodeEnum serviceReturnCode){
		super(serviceReturnCode);
	}
	
	public ResourceKeyServiceReturn(ServiceReturnCodeEnum serviceReturnCode, String serviceMessageCode){
		super(serviceReturnCode,new ResourceKeyCode(serviceMessageCode));
	}

}
