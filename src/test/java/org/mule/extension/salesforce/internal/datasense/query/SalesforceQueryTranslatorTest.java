/*
 * Makes the calls the host's DSQL parser would make on SalesforceQueryTranslator, checks the SOQL
 * text it produces, then runs that SOQL through SearchOperations over four freshly inserted
 * accounts.
 */
package org.mule.extension.salesforce.internal.datasense.query;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.operation.SearchOperations;
import org.mule.runtime.extension.api.dsql.Direction;
import org.mule.runtime.extension.api.dsql.EntityType;
import org.mule.runtime.extension.api.dsql.Field;
import org.mule.runtime.extension.api.dsql.Value;

class SalesforceQueryTranslatorTest {

  @Test
  void dsqlWithPrecedenceBecomesSoqlThatRuns() throws Exception {
    // Every account is tagged with AccountNumber DSQL so the query ignores records that other
    // tests left in the shared store. Prospect or Customer with revenue above 40 keeps Acme (500)
    // and Bolt (50) and drops Core (Partner) and Dyne (10); Name descending gives Bolt, Acme, and
    // OFFSET 1 leaves Acme.
    for (String[] account : new String[][] {{"Acme", "Prospect", "500"}, {"Bolt", "Customer", "50"},
        {"Core", "Partner", "900"}, {"Dyne", "Prospect", "10"}}) {
      Map<String, Object> fields = new HashMap<>();
      fields.put("Name", account[0]);
      fields.put("Type", account[1]);
      fields.put("AnnualRevenue", account[2]);
      fields.put("AccountNumber", "DSQL");
      StandIn.server().store().insert("Account", fields);
    }
    // What the host's DSQL parser calls for: dsql:SELECT Id, Name FROM Account
    // WHERE (Type = 'Prospect' OR Type = 'Customer') AND AnnualRevenue > 40 AND AccountNumber = 'DSQL'
    // ORDER BY Name DESC LIMIT 5 OFFSET 1
    SalesforceQueryTranslator translator = new SalesforceQueryTranslator();
    translator.translateFields(asList(new Field("Id"), new Field("Name")));
    translator.translateTypes(new EntityType("Account"));
    translator.translateBeginExpression();
    // The precedence calls add the parentheses around the OR; without them AND would bind more
    // tightly and change which rows match.
    translator.translateInitPrecedence();
    // String values come already quoted and are written as given, with no spaces around the
    // operator.
    translator.translateComparison("=", new Field("Type"), new Value<>("'Prospect'"));
    translator.translateOR();
    translator.translateComparison("=", new Field("Type"), new Value<>("'Customer'"));
    translator.translateEndPrecedence();
    translator.translateAnd();
    // A numeric value is written unquoted.
    translator.translateComparison(">", new Field("AnnualRevenue"), new Value<>(40));
    translator.translateAnd();
    translator.translateComparison("=", new Field("AccountNumber"), new Value<>("'DSQL'"));
    translator.translateOrderByFields(asList(new Field("Name")), Direction.DESC);
    translator.translateLimit(5);
    translator.translateOffset(1);
    String soql = translator.getTranslation();

    assertEquals("SELECT Id,Name FROM Account WHERE (Type='Prospect' OR Type='Customer') AND AnnualRevenue>40"
        + " AND AccountNumber='DSQL' ORDER BY Name DESC LIMIT 5 OFFSET 1", soql);
    // Default CoreConfiguration and RequestHeaders; the query is run unpaginated, so every
    // matching row comes back in one list.
    List<Map<String, Object>> records =
        new SearchOperations().nonPaginatedQuery(new CoreConfiguration(), StandIn.basic(), soql, new RequestHeaders());
    assertEquals(asList("Acme"), records.stream().map(record -> record.get("Name")).collect(Collectors.toList()));
  }
}
