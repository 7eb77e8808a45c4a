// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

import java.util.Arrays;
import java.util.List;

import org.mule.metadata.api.model.MetadataType;

public class StringTypeBuilder implements TypeBuilder {
    private String id;
    private List<String> values;

    public StringTypeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public StringTypeBuilder enumOf(String... values) {
        this.values = Arrays.asList(values);
        return this;
    }

    @Override
    public MetadataType build() {
        return new MetadataType("string", id, null, null, null, values);
    }
}
