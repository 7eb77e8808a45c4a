// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MetadataKeyBuilder {
    private final String id;
    private String displayName;
    private final List<MetadataKeyBuilder> children = new ArrayList<>();

    private MetadataKeyBuilder(String id) {
        this.id = id;
    }

    public static MetadataKeyBuilder newKey(String id) {
        return new MetadataKeyBuilder(id);
    }

    public MetadataKeyBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public MetadataKeyBuilder withChild(MetadataKeyBuilder child) {
        children.add(child);
        return this;
    }

    /** The display name defaults to the id. */
    public MetadataKey build() {
        Set<MetadataKey> childs = new LinkedHashSet<>();
        for (MetadataKeyBuilder child : children) {
            childs.add(child.build());
        }
        return new MetadataKey(id, displayName != null ? displayName : id, childs);
    }
}
