package org.mule.modules.salesforce.exception.pagination;

/**
 * The next page of a query was fetched but could not be read.
 */
public class UnableToProcessNextPage extends RuntimeException {

    public UnableToProcessNextPage(String message, Throwable cause) {
        super(message, cause);
    }
}
