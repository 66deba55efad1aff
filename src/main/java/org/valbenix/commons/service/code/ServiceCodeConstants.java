/*
 * Resource key strings for service errors; the default key is the prefix followed by "default",
 * giving service.error.default.
 */
package org.valbenix.commons.service.code;

public class ServiceCodeConstants {
	public static final String SERVICE_ERROR_RESOURCE_KEY_PREFIX="service.error.";
	public static final String DEFAULT_RESOURCE_KEY_MESSAGE=SERVICE_ERROR_RESOURCE_KEY_PREFIX+"default";
}
