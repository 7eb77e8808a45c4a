// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface OutputTypeResolver<T> extends CategorizedResolver {
    MetadataType getOutputType(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
