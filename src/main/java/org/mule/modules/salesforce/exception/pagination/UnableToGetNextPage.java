package org.mule.modules.salesforce.exception.pagination;

/**
 * The next page of a query could not be fetched.
 */
public class UnableToGetNextPage extends RuntimeException {

    public UnableToGetNextPage(String message, Throwable cause) {
        super(message, cause);
    }
}
