// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.metadata.api.model.MetadataType;

public class ObjectTypeBuilder implements TypeBuilder {
    private String id;
    private String label;
    private final List<ObjectFieldTypeBuilder> fields = new ArrayList<>();

    public ObjectTypeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public ObjectTypeBuilder label(String label) {
        this.label = label;
        return this;
    }

    public ObjectFieldTypeBuilder addField() {
        ObjectFieldTypeBuilder field = new ObjectFieldTypeBuilder();
        fields.add(field);
        return field;
    }

    /** A field without a key is named by its label, else "#" and its position. */
    @Override
    public MetadataType build() {
        Map<String, MetadataType> built = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            ObjectFieldTypeBuilder field = fields.get(i);
            String name = field.key != null ? field.key : field.label != null ? field.label : "#" + i;
            built.put(name, field.value.build());
        }
        return new MetadataType("object", id, label, built, null, null);
    }
}
