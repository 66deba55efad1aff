/*
 * Immutable pair of a return status and an optional service code; built without arguments it
 * reports SUCCESS with no code, otherwise it stores exactly what the caller passes.
 */
package org.valbenix.commons.service.code;

import java.io.Serializable;

public class ServiceReturn <SC extends ServiceCode<?>> implements Serializable{



	private static final long serialVersionUID = 7575913708198332653L;
	private final ServiceReturnCodeEnum serviceReturnCode;
	private final SC serviceCode;
	
	public ServiceReturn(){
		super();
		this.serviceCode=null;
		this.serviceReturnCode=ServiceReturnCodeEnum.SUCCESS; 	
	}
	
	/**
	 * The code stays null and the status is kept as given, null included.
	 */
	public ServiceReturn(ServiceReturnCodeEnum serviceReturnCode){
		this.serviceCode=null;
		this.serviceReturnCode=serviceReturnCode; 	
	}
	
	public ServiceReturn(ServiceReturnCodeEnum serviceReturnCode,SC serviceMessageCode){
		super();
		this.serviceCode=serviceMessageCode;
		this.serviceReturnCode=serviceReturnCode; 	
	}
	
	public ServiceReturnCodeEnum getServiceReturnCode() {
		return serviceReturnCode;
	}

	public SC getServiceCode() {
		return serviceCode;
	}
	
	
	
}
