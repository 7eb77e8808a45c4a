/*
 * Checked exception that can carry a message, an underlying cause, or neither, and adds nothing
 * beyond what Exception provides.
 */
package org.mule.modules.salesforce.metadata.category.connection;

public class UnableToAcquireConnectionException extends Exception {

    public UnableToAcquireConnectionException() {
    }

    public UnableToAcquireConnectionException(String message) {
        super(message);
    }

    public UnableToAcquireConnectionException(Throwable throwable) {
        super(throwable);
    }
}
