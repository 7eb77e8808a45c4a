package org.mule.extension.salesforce.internal.mapping.factory.exception;

/**
 * Thrown when a problem occurs during the initialization of a
 * {@link org.mule.extension.salesforce.internal.mapping.dozer.DozerMapper}
 */
public class DozerMapperInitializationException extends RuntimeException {

    /**
     * Takes only a message; no underlying cause is attached.
     */
    public DozerMapperInitializationException(String message) {
        super(message);
    }
}
