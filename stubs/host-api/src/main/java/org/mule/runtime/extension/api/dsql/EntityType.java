// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.dsql;

public final class EntityType {
    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
