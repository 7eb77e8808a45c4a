/*
 * Builds a SOQL-style query string by appending fragments to one StringBuilder as each translate
 * method is called, and getTranslation returns everything appended so far. No method reorders or
 * checks its input, so the text follows call order exactly: a select list as "SELECT a,b", then "
 * FROM Type", then " WHERE " with comparisons joined by AND, OR and parentheses, then ORDER BY,
 * LIMIT and OFFSET. Nothing clears the buffer, so one instance holds one query.
 */
package org.mule.extension.salesforce.internal.datasense.query;

import java.util.List;

import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.QueryTranslator;
import org.mule.runtime.extension.api.dsql.Value;

public class SalesforceQueryTranslator implements QueryTranslator {

  /**
   * Accumulates the whole query and is only ever appended to.
   */
  private StringBuilder translation;

  public SalesforceQueryTranslator() {
    translation = new StringBuilder("");
  }

  @Override
  public String getTranslation() {
    return translation.toString();
  }

  @Override
  public void translateAnd() {
    translation.append(" AND ");
  }

  @Override
  public void translateBeginExpression() {
    translation.append(" WHERE ");
  }

  @Override
  public void translateComparison(String operator, Field field, Value<?> value) {
    // Name, operator and value are joined with no spaces added, so field Amount, operator ">" and
    // value 100 append "Amount>100".
    translation.append(field.getName() + operator + value.getValue().toString());
  }

  @Override
  public void translateEndPrecedence() {
    translation.append(")");
  }

  @Override
  public void translateFields(List<Field> fields) {
    StringBuilder builder = new StringBuilder("");

    for (Field f : fields) {
      // A comma goes only before the second and later names, so [Id, Name] gives "Id,Name"; an
      // empty list leaves a bare "SELECT ".
      if (builder.toString().length() > 0) {
        builder.append(",");
      }

      builder.append(f.getName());
    }

    translation.append("SELECT ");
    translation.append(builder.toString());
  }

  @Override
  public void translateInitPrecedence() {
    translation.append("(");
  }

  @Override
  public void translateLimit(int limit) {
    translation.append(" LIMIT ").append(limit);
  }

  @Override
  public void translateOR() {
    translation.append(" OR ");
  }

  @Override
  public void translateOffset(int offset) {
    translation.append(" OFFSET ").append(offset);
  }

  @Override
  public void translateOrderByFields(List<Field> fields, Direction direction) {
    // An empty list appends nothing at all, including the direction.
    if (!fields.isEmpty()) {
      StringBuilder orderByFields = new StringBuilder("");

      for (Field f : fields) {
        if (orderByFields.toString().length() > 0) {
          orderByFields.append(",");
        }

        orderByFields.append(f.getName());
      }

      // The direction's toString text follows one space after the last field.
      translation.append(" ORDER BY ").append(orderByFields).append(" ").append(direction.toString());
    }
  }

  @Override
  public void translateTypes(EntityType type) {
    translation.append(" FROM ").append(type.getName());
  }
}
