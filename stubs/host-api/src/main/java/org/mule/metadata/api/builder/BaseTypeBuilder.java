// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;

/**
 * Holds one current type: each xxxType() call replaces it, and build() builds the last one chosen.
 * With none chosen it builds any.
 */
public class BaseTypeBuilder implements TypeBuilder {
    private TypeBuilder current = simple("any");

    /** The format is not used. */
    public BaseTypeBuilder(String format) {
    }

    public ObjectTypeBuilder objectType() {
        return choose(new ObjectTypeBuilder());
    }

    public StringTypeBuilder stringType() {
        return choose(new StringTypeBuilder());
    }

    public ArrayTypeBuilder arrayType() {
        return choose(new ArrayTypeBuilder());
    }

    public TypeBuilder numberType() {
        return choose(simple("number"));
    }

    public TypeBuilder booleanType() {
        return choose(simple("boolean"));
    }

    public TypeBuilder dateType() {
        return choose(simple("date"));
    }

    public TypeBuilder dateTimeType() {
        return choose(simple("dateTime"));
    }

    public TypeBuilder anyType() {
        return choose(simple("any"));
    }

    public TypeBuilder nullType() {
        return choose(simple("null"));
    }

    @Override
    public MetadataType build() {
        return current.build();
    }

    private <B extends TypeBuilder> B choose(B builder) {
        current = builder;
        return builder;
    }

    private static TypeBuilder simple(String kind) {
        return () -> new MetadataType(kind, null, null, null, null, null);
    }
}
