/*
 * Parses one Apex REST class with the ANTLR JavaParser, feeding each completed rule to an
 * ApexRestBaseListener. It then checks the class, methods, members, inner class and custom types
 * the listener collected. The source mixes in Apex-only syntax (with sharing, properties, map
 * literals, inline SOQL, safe navigation, webservice), so zero syntax errors shows the grammar
 * accepts it.
 */
package org.mule.modules.salesforce.antlr.apex.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexMethod;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.antlr.apex.JavaLexer;
import org.mule.modules.salesforce.antlr.apex.JavaParser;

class ApexRestBaseListenerTest {

  @Test
  void anOrdinaryRestClassParsesWithoutErrors() {
    String source = "/* Accounts over REST */\n"
        + "@RestResource(urlMapping='/Rich/*')\n"
        + "global with sharing class Rich extends Base implements Comparable, Other.Iface {\n"
        + "    public static final Map<String, Integer> LIMITS = new Map<String, Integer>{'a' => 1, 'b' => 2};\n"
        + "    private Integer b, c;\n"
        + "    public String label { get; private set; }\n"
        + "    static { LIMITS.put('c', 3); }\n"
        + "    public Rich() { super(); }\n"
        + "    // reads one account\n"
        + "    @HttpGet\n"
        + "    global static Account doGet() {\n"
        + "        String id = RestContext.request.requestURI.substringAfterLast('/');\n"
        + "        return [SELECT Id, Name FROM Account WHERE Id = :id LIMIT 1];\n"
        + "    }\n"
        + "    @HttpPost\n"
        + "    global static List<Account> doPost(Account acc, List<Wrapper> items, Map<String, Wrapper> byName, Account[] more) {\n"
        + "        if (acc?.Name == null) { acc.Name = 'it\\'s {'; }\n"
        + "        insert acc;\n"
        + "        return new List<Account>{acc};\n"
        + "    }\n"
        + "    @HttpDelete\n"
        + "    Global Static void doDelete() { }\n"
        + "    @AuraEnabled(cacheable=true) public static Outer.Inner other() { return null; }\n"
        + "    webservice static String soap(String s) { return s; }\n"
        + "    public enum Color { RED, GREEN }\n"
        + "    public virtual class Wrapper { public String name; }\n"
        + "}\n";
    JavaParser parser = new JavaParser(new CommonTokenStream(new JavaLexer(new ANTLRInputStream(source))));
    // The map names the sObject types the listener knows, here only Account. Types that are
    // neither listed nor among SalesforceUtils.apexPrimitives, such as Wrapper, are reported as
    // custom types.
    ApexRestBaseListener listener =
        new ApexRestBaseListener(Collections.singletonMap("Account", "Account"), SalesforceUtils.apexPrimitives);
    // A parse listener is called while parsing, so getApexClass holds results only after
    // compilationUnit has run.
    parser.addParseListener(listener);
    parser.compilationUnit();

    assertEquals(0, parser.getNumberOfSyntaxErrors());
    ApexClass rich = listener.getApexClass();
    assertEquals("Rich RestResource urlMapping='/Rich/*' [Rich]", rich.getName() + " " + rich.getClassAnnotation().getQualifiedName()
        + " " + rich.getClassAnnotation().getAttributeKey() + "=" + rich.getClassAnnotation().getAttributeValue() + " "
        + rich.getUrlWildCardParameters());
    List<String> methods = new ArrayList<>();
    for (ApexMethod method : rich.getMethods()) {
      methods.add((method.getHttpMethodAnnotation() == null ? "-" : method.getHttpMethodAnnotation().getQualifiedName()) + " "
          + method.getOutput().getType() + " " + method.getName() + method.getInputParameters());
    }
    // Map<String, Wrapper> is reported as Map<Wrapper> and Account[] as List<Account>. "Global
    // Static" in capitals still yields HttpDelete, and soap, which has no annotation, shows "-".
    assertEquals("[HttpGet Account doGet[], HttpPost List<Account> doPost[Account acc, List<Wrapper> items, Map<Wrapper> byName,"
        + " List<Account> more], HttpDelete void doDelete[], AuraEnabled Outer.Inner other[], - String soap[String s]]",
                 methods.toString());
    // Members come in declaration order. "Integer b, c" gives two members, and the property label
    // counts as a member.
    assertEquals("[Map<Integer> LIMITS, Integer b, Integer c, String label]", rich.getMembers().toString());
    assertEquals("Wrapper [String name]", rich.getInnerClasses().get(0).getName() + " " + rich.getInnerClasses().get(0).getMembers());
    // Wrapper appears twice, from List<Wrapper> and Map<String, Wrapper> in doPost, so repeats are
    // kept; Outer.Inner comes from other's return type.
    assertEquals("[Wrapper, Wrapper, Outer.Inner]", listener.getParserHelper().getCustomTypesEncountered().toString());
  }
}
