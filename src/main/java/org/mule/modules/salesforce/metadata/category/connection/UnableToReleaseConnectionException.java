/*
 * Checked exception built only by wrapping an underlying cause, with no message-only constructor.
 */
package org.mule.modules.salesforce.metadata.category.connection;

public class UnableToReleaseConnectionException extends Exception {

    public UnableToReleaseConnectionException(Throwable throwable) {
        super(throwable);
    }
}
