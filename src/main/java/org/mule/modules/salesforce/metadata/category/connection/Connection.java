package org.mule.modules.salesforce.metadata.category.connection;

/**
 * Anything a ConnectionManager hands out; it only has to expose a user-facing identifier.
 */
public interface Connection {

    /**
     * The ID of this instance of {@link Connection}. This may be a user name, a url or any
     * other ID that properly identifies the connection to the user
     *
     * @return a user friendly {@link String}
     */
    String getConnectionIdentifier();
}
