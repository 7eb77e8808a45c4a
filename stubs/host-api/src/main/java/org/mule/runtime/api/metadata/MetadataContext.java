// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;

public interface MetadataContext {
    <C> Optional<C> getConnection() throws ConnectionException;
    <C> Optional<C> getConfig();
}
