// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.metadata;

import java.util.Collections;
import java.util.Set;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;

/** Offers no entities, and describes any entity as any type. */
public class NullQueryMetadataResolver implements QueryEntityResolver {
    @Override
    public String getCategoryName() {
        return "NullQueryCategory";
    }

    @Override
    public Set<MetadataKey> getEntityKeys(MetadataContext context) {
        return Collections.emptySet();
    }

    @Override
    public MetadataType getEntityMetadata(MetadataContext context, String entityKey) {
        return new BaseTypeBuilder(JavaTypeLoader.JAVA).anyType().build();
    }
}
