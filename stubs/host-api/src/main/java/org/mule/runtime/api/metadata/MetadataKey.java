// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata;

import java.util.Set;

/** Equality is identity: several keys may share an id and differ in their children. */
public class MetadataKey {
    private final String id;
    private final String displayName;
    private final Set<MetadataKey> childs;

    MetadataKey(String id, String displayName, Set<MetadataKey> childs) {
        this.id = id;
        this.displayName = displayName;
        this.childs = childs;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<MetadataKey> getChilds() {
        return childs;
    }
}
