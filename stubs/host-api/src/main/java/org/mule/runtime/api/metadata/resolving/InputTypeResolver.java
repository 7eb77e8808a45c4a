// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface InputTypeResolver<T> extends CategorizedResolver {
    MetadataType getInputMetadata(MetadataContext context, T key) throws MetadataResolvingException, ConnectionException;
}
