// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;

/** An array whose item is never given holds any type. */
public class ArrayTypeBuilder implements TypeBuilder {
    private TypeBuilder item = new BaseTypeBuilder(null);

    public ArrayTypeBuilder of(TypeBuilder item) {
        this.item = item;
        return this;
    }

    @Override
    public MetadataType build() {
        return new MetadataType("array", null, null, null, item.build(), null);
    }
}
