// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {
    C connect() throws ConnectionException;
    void disconnect(C connection);
}
