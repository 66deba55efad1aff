/*
 * Turns any exception thrown from a Spring MVC controller into an AamcServiceException sent back
 * as the response body. A foreign exception is wrapped with one ServiceError; the HTTP status
 * comes from a @ResponseStatus annotation on the exception's class, else 500, and is copied into
 * the body. Each response gets a time-based id that is also logged with the stack trace, so a
 * client report can be matched to the log entry.
 */
package org.valbenix.commons.service.exception;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class AamcExceptionController {

	private static final Logger log = Logger.getLogger(AamcExceptionController.class);

	@Autowired
	private ServletContext context;

	@ExceptionHandler({AamcServiceException.class, Exception.class})
	@ResponseBody
	public ResponseEntity<AamcServiceException> handleAamcException(Exception ex){

		HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;

		AamcServiceException serviceException = null;

		/*
		 * If we get exception type that's not an AamcServiceException, then we'll create a makeshift
		 * AamcServiceException
		 */
		if(!(ex instanceof AamcServiceException))
		{
			// ex.getMessage() may be null; the ServiceError keeps ex.toString(), which still
			// includes the class name.
			serviceException =	new AamcServiceException(ex.getMessage(), ex, new ServiceError("Error", ex.toString()));
		}
		else
		{
			serviceException = (AamcServiceException) ex;
		}

		// findAnnotation also searches superclasses, so an AamcServiceException subclass without
		// its own annotation still gets 500 from the base class's @ResponseStatus.
		ResponseStatus rs = AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
		if (rs != null && rs.value() != null) {
			httpStatus = rs.value();
		}

		// We set the status.  Note that we set httpStatus returned from the exception instead of the status defined on the
		// AamcServiceError
		serviceException.setStatus(httpStatus.value());

		serviceException.setId(generateId());

		log.error("An Exception occurred - ID:  " + serviceException.getId(), ex);

		return new ResponseEntity<AamcServiceException>(serviceException, httpStatus);
	}


	/**
	 * Builds APPNAME_MMddyyyy_hhmmss_SSS from a single Date so all parts agree; hh is the 12-hour
	 * hour, and the id has no random part.
	 */
	private String generateId() {
		Date today = new Date();

		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
		String date = sdf.format(today);

		sdf = new SimpleDateFormat("hhmmss");
		String time = sdf.format(today);

		sdf = new SimpleDateFormat("SSS");
		String milliSeconds = sdf.format(today);

		// Falls back to APPCODE when the init parameter is missing or blank; otherwise it is
		// trimmed and upper-cased, so " shop " gives the prefix SHOP_.
		String webAppRootKey = context.getInitParameter("webAppRootKey");
		String appName = StringUtils.isBlank(webAppRootKey) ? "APPCODE" : webAppRootKey.trim().toUpperCase();

		StringBuffer id = new StringBuffer(appName + "_").append(date).append("_").append(time).append("_").append(milliSeconds);
		return id.toString();
	}

}
