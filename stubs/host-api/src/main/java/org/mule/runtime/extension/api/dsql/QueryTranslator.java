// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.dsql;

import java.util.List;

/** Called clause by clause, in query order, then asked for the whole translation. */
public interface QueryTranslator {
    String getTranslation();
    void translateAnd();
    void translateBeginExpression();
    void translateComparison(String operator, Field field, Value<?> value);
    void translateEndPrecedence();
    void translateFields(List<Field> fields);
    void translateInitPrecedence();
    void translateLimit(int limit);
    void translateOR();
    void translateOffset(int offset);
    void translateOrderByFields(List<Field> fields, Direction direction);
    void translateTypes(EntityType type);
}
