// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.api.store;

public class ObjectStoreException extends Exception {
    public ObjectStoreException(String message) {
        super(message);
    }
}
