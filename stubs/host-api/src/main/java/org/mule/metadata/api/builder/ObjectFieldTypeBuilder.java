// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

/** A field whose value is never chosen is of any type. */
public class ObjectFieldTypeBuilder {
    String key;
    String label;
    final BaseTypeBuilder value = new BaseTypeBuilder(null);

    public ObjectFieldTypeBuilder key(String key) {
        this.key = key;
        return this;
    }

    public ObjectFieldTypeBuilder label(String label) {
        this.label = label;
        return this;
    }

    public BaseTypeBuilder value() {
        return value;
    }
}
