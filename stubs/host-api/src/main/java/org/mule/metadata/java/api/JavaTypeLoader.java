// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.java.api;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;

/** Describes a Java class from its bean properties (getters, so plain fields are skipped). */
public class JavaTypeLoader {
    public static final String JAVA = "java";

    /** The class loader is not used: load takes the class itself. */
    public JavaTypeLoader(ClassLoader classLoader) {
    }

    public MetadataType load(Class<?> type) {
        return describe(type, new HashSet<>());
    }

    /** A class met again is given by its id alone, which ends cycles. */
    private MetadataType describe(Class<?> type, Set<Class<?>> visited) {
        if (type == String.class) {
            return simple("string");
        }
        if (type == boolean.class || type == Boolean.class) {
            return simple("boolean");
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            return simple("number");
        }
        if (Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
            return simple("dateTime");
        }
        if (type.isEnum()) {
            List<String> names = new ArrayList<>();
            for (Object constant : type.getEnumConstants()) {
                names.add(((Enum<?>) constant).name());
            }
            return new MetadataType("string", null, null, null, null, names);
        }
        if (type.isArray()) {
            return new MetadataType("array", null, null, null, describe(type.getComponentType(), visited), null);
        }
        // Lists, sets and maps fall through to the getters here and come back as objects; the Mule
        // Java loader gives arrays for collections.
        Map<String, MetadataType> fields = new LinkedHashMap<>();
        if (visited.add(type)) {
            try {
                for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                    if (property.getReadMethod() != null && property.getPropertyType() != null
                        && !property.getName().equals("class")) {
                        fields.put(property.getName(), describe(property.getPropertyType(), visited));
                    }
                }
            } catch (IntrospectionException e) {
                throw new IllegalArgumentException("Cannot describe " + type.getName(), e);
            }
        }
        return new MetadataType("object", type.getName(), null, fields, null, null);
    }

    private static MetadataType simple(String kind) {
        return new MetadataType(kind, null, null, null, null, null);
    }
}
