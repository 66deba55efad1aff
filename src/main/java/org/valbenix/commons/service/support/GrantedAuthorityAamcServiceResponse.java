/*
 * Mutable envelope with a String error, a list of property maps as value and an error flag, which
 * can turn its maps into Spring Security authorities.
 */
package org.valbenix.commons.service.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.valbenix.commons.spring.security.AamcGrantedAuthority;
import org.springframework.security.core.GrantedAuthority;

public class GrantedAuthorityAamcServiceResponse {
	private String errorObject;
	private List<Map<String, String>> valueObject;
	private boolean isError;

	public GrantedAuthorityAamcServiceResponse(String errorObject, List<Map<String, String>> valueObject, boolean isError) {
		this.valueObject = valueObject;
		this.errorObject = errorObject;
		this.isError = isError;
	}

	public GrantedAuthorityAamcServiceResponse() {
	}

	public String getErrorObject() {
		return errorObject;
	}

	public void setErrorObject(String errorObject) {
		this.errorObject = errorObject;
	}

	public List<Map<String, String>> getValueObject() {
		return valueObject;
	}

	public void setValueObject(List<Map<String, String>>  valueObject) {
		this.valueObject = valueObject;
	}
	
	/**
	 * Returns an empty list for a null value; otherwise one AamcGrantedAuthority per map, in list
	 * order, from its authority, institutionId and groupId entries, each null where the key is
	 * absent.
	 */
	public List<GrantedAuthority> getGrantedAuthoritys() {
		if(valueObject == null) {
			return new ArrayList<>();
		}
		List<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
		
		for(Map<String, String> properties : valueObject) {
			GrantedAuthority grantedAuthority = new AamcGrantedAuthority(properties.get("authority"),
					properties.get("institutionId"), properties.get("groupId"));
			grantedAuthorities.add(grantedAuthority);
		}
		
		return grantedAuthorities;
	}

	public boolean isError() {
		return isError;
	}

	/**
	 * The flag's accessors are isError and setError, so bean-style mappers see the property as
	 * "error".
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}
}
