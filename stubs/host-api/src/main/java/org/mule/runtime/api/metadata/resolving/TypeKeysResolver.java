// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata.resolving;

import java.util.Set;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface TypeKeysResolver extends CategorizedResolver {
    Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException;
}
