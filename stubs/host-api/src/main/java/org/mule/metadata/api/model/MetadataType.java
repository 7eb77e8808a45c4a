// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One type node: its kind (object, string, number, boolean, date, dateTime, array, any, null), an
 * optional id and label, the fields of an object, the item of an array and the values of an enum.
 */
public class MetadataType {
    private final String kind;
    private final String id;
    private final String label;
    private final Map<String, MetadataType> fields;
    private final MetadataType item;
    private final List<String> enumValues;

    public MetadataType(String kind, String id, String label, Map<String, MetadataType> fields, MetadataType item,
                        List<String> enumValues) {
        this.kind = kind;
        this.id = id;
        this.label = label;
        this.fields = fields != null ? fields : Collections.emptyMap();
        this.item = item;
        this.enumValues = enumValues != null ? enumValues : Collections.emptyList();
    }

    /** The type tree, one field a line, nested fields indented by two spaces. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        print(out, "");
        return out.toString();
    }

    private void print(StringBuilder out, String indent) {
        out.append(kind);
        if (id != null) {
            out.append(" id=").append(id);
        }
        if (label != null && !label.equals(id)) {
            out.append(" label=").append(label);
        }
        if (!enumValues.isEmpty()) {
            out.append(" enum=").append(enumValues);
        }
        if (item != null) {
            out.append(" of ");
            item.print(out, indent);
        }
        for (Map.Entry<String, MetadataType> field : fields.entrySet()) {
            out.append('\n').append(indent).append("  ").append(field.getKey()).append(": ");
            field.getValue().print(out, indent + "  ");
        }
    }
}
