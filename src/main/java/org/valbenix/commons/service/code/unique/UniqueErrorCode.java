/*
 * Marker subtype of ServiceCode for error codes; it adds no methods.
 */
package org.valbenix.commons.service.code.unique;

import org.valbenix.commons.service.code.ServiceCode;

public interface UniqueErrorCode<T> extends ServiceCode<T>{

}
