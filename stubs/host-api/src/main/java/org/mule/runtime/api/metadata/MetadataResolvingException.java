// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata;

import org.mule.runtime.api.metadata.resolving.FailureCode;

/**
 * Extends Exception here; in the Mule API it extends MuleException.
 */
public class MetadataResolvingException extends Exception {
    private final FailureCode failureCode;

    public MetadataResolvingException(String message, FailureCode failureCode) {
        this(message, failureCode, null);
    }

    public MetadataResolvingException(String message, FailureCode failureCode, Throwable cause) {
        super(message, cause);
        this.failureCode = failureCode;
    }

    public FailureCode getFailureCode() {
        return failureCode;
    }
}
