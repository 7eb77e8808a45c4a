/*
 * Lexes and parses Apex source with the generated Java grammar, letting ApexRestBaseListener build
 * an ApexClass during parsing, then fetches and parses the source of every custom class it
 * references. apexClassesMapNeeded collects each parsed class by name and is the check that
 * prevents parsing a class twice. parse and parseEncounteredCustomTypes call each other until no
 * unparsed class name remains.
 */
package org.mule.modules.salesforce.antlr.apex.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.antlr.apex.JavaLexer;
import org.mule.modules.salesforce.antlr.apex.JavaParser;

/**
 * Main class which implements ANTLR capabilities for ApexRest connectivity.
 */

public class ApexRestANTLRParser {

    private Map<String, String> sObjects;

    /**
     * Parsed classes keyed by their name, including the referenced classes parsed by recursion.
     */
    private Map<String, ApexClass> apexClassesMapNeeded;

    private SearchService searchService;

    public ApexRestANTLRParser ( SearchService searchService, Map<String, String> sObjects ) {
        this.sObjects = sObjects;
        apexClassesMapNeeded = new HashMap();
        this.searchService = searchService;
    }

    public Map<String, String> getsObjects() {
        return sObjects;
    }

    public void setsObjects(Map<String, String> sObjects ) {
        this.sObjects = sObjects;
    }

    public ApexClass parse ( String apexClassBody ) {
        Lexer lexer = new JavaLexer(new ANTLRInputStream(apexClassBody));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        JavaParser parser = new JavaParser(tokens);
        ApexRestBaseListener listener = new ApexRestBaseListener(sObjects,SalesforceUtils.apexPrimitives);
        // The listener must be attached before compilationUnit runs, because it builds the
        // ApexClass from events fired during parsing.
        parser.addParseListener(listener);
        parser.compilationUnit();
        ApexClass parsedApexClass = listener.getApexClass();
        // The class is stored before its custom types are resolved, so a reference back to it is
        // not fetched again.
        apexClassesMapNeeded.put(parsedApexClass.getName(), parsedApexClass);
        // Each parse creates a new listener, so this list holds only the types met in this one
        // class body.
        parseEncounteredCustomTypes( listener.getParserHelper().getCustomTypesEncountered() );
        return parsedApexClass;
    }

    /**
     * This method obtains the bodies of the encountered custom Apex types whose classes were not
     * parsed yet and also parses them.
     */
    private void parseEncounteredCustomTypes( List<String> customTypes ) {
        List<String> apexClassesNeedParsing = new ArrayList();
        for ( String customType : customTypes ) {
            // An inner type reference is reduced to its outer class, since only that class's body
            // is fetched.
            String primaryApexClass = getPrimaryApexClass(customType);
            if ( !apexClassesMapNeeded.containsKey(primaryApexClass) )
                apexClassesNeedParsing.add(primaryApexClass);
        }
        // The bodies are fetched through SalesforceUtils, and each record's "Body" is parsed,
        // which recurses into that class's own custom types.
        List<Map<String, Object>> data = SalesforceUtils.getApexClassesData(searchService, apexClassesNeedParsing, false);
        for ( Map<String, Object> aData : data ) {
            String classBody = (String) aData.get("Body");
            parse(classBody);
        }
    }

    /**
     * Returns the text before the first ".", or the whole name when it has none. Example:
     * "Outer.Inner" gives "Outer".
     */
    public String getPrimaryApexClass( String apexClassName ) {
        String primaryApexClass = apexClassName;
        if ( apexClassName.contains(".") ) {
            primaryApexClass = apexClassName.substring(0, apexClassName.indexOf("."));
        }
        return primaryApexClass;
    }

    public Map<String, ApexClass> getApexClassesMapNeeded() {
        return apexClassesMapNeeded;
    }

    public void setApexClassesMapNeeded( Map<String, ApexClass> apexClassesMapNeeded ) {
        this.apexClassesMapNeeded = apexClassesMapNeeded;
    }

}
