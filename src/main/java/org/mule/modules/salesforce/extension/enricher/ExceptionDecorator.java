/*
 * Maps any exception from a Salesforce call onto the connector's SalesforceException family, and
 * plugs this mapping into the Mule runtime as an exception enricher. Socket failures become
 * connection exceptions. A cause chain that shows an invalid session becomes a session-expired
 * exception. Every other exception is kept or wrapped as a plain SalesforceException.
 */
package org.mule.modules.salesforce.extension.enricher;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.net.ConnectException;
import java.net.SocketException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.exception.SalesforceSocketConnectionException;
import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionDecorator extends ExceptionHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(ExceptionDecorator.class);
    /**
     * Text searched for in messages at any level where no typed invalid-session code matched.
     */
    private static final String INVALID_SESSION_ID_MESSAGE = "Invalid Session ID found in SessionHeader";
	
    /**
     * The order of checks decides the type: a socket failure wins even if its causes show an
     * expired session. Expiry is tested before the pass-through, so a SalesforceException whose
     * chain carries an invalid session is wrapped anew rather than returned.
     */
    @NotNull
    public static SalesforceException decorateException(@NotNull final Exception exception) {

        logger.debug("Analyzing exception " + exception.getClass());
        if (exception instanceof ConnectException || exception instanceof SocketException) {
            return new SalesforceSocketConnectionException(exception);
        } else {
            SalesforceException result;
            if (hasSessionExpired(exception)) {
                result = new SalesforceSessionExpiredException(exception);
            } else if (exception instanceof SalesforceException){
            	result = (SalesforceException)exception;
            } else {
                result = new SalesforceException(exception);
            }

            logger.debug("Exception handler result: {}", result.getMessage());
            return result;
        }
    }

    /**
     * Walks the cause chain recursively and stops at the first level with an invalid-session code
     * or the session text. For example, a SalesforceException wrapping an AsyncApiException coded
     * InvalidSessionId yields true one level down.
     */
    public static boolean hasSessionExpired(@NotNull final Throwable exception) {

        boolean result = false;

        if (exception instanceof AsyncApiException) {
            result = ((AsyncApiException) exception).getExceptionCode() == AsyncExceptionCode.InvalidSessionId;
        } else if (exception instanceof UnexpectedErrorFault) {
            result = ((UnexpectedErrorFault) exception).getExceptionCode() == ExceptionCode.INVALID_SESSION_ID;
        }

        if (!result) {

            String message = extractMsg(exception);
            result = StringUtils.contains(message, INVALID_SESSION_ID_MESSAGE);
        }

        if (!result) {

            Throwable cause = exception.getCause();
            if (cause != null) {

                result = hasSessionExpired(cause);
            }
        }

        return result;
    }

    /**
     * If both messages are null, StringUtils.contains receives null and returns false.
     */
    @NotNull
    private static String extractMsg(@NotNull Throwable exception) {
        return exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : exception.getMessage();
    }

	/**
	 * Runtime hook; delegating keeps enrichment identical to direct calls.
	 */
	@Override
	public Exception enrichException(Exception value) {
		return decorateException(value);
	}   
}
