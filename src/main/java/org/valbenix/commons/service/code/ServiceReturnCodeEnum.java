/*
 * Four outcome levels a ServiceReturn can report; ServiceReturn defaults to SUCCESS.
 */
package org.valbenix.commons.service.code;

public enum ServiceReturnCodeEnum {

	ERROR,ERROR_RECOVERABLE,SUCCESS,SUCCESS_WITH_INFO,;
	
}
