package org.valbenix.commons.service.exception;

import java.io.Serializable;

/**
 * One error of an {@link AamcServiceException}: a short label and the detail text. Both are
 * written into the "errors" of the JSON error body.
 */
public class ServiceError implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized errors readable after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = -2146511347437613853L;

	private final String title;

	private final String detail;

	/**
	 * @param title a short label of the error
	 * @param detail the detail text
	 */
	public ServiceError(String title, String detail) {
		// Nothing is checked, so both title and detail may be null.
		this.title = title;
		this.detail = detail;
	}

	/**
	 * @return the short label of the error
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the detail text
	 */
	public String getDetail() {
		return detail;
	}
}
