package org.mule.modules.salesforce.antlr.apex.rest;

import java.util.Map;

import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.modules.salesforce.antlr.apex.JavaBaseListener;
import org.mule.modules.salesforce.antlr.apex.JavaParser;

/**
 * Fills one ApexClass from the class declaration of the source, as the parser leaves it.
 */
public class ApexRestBaseListener extends JavaBaseListener {

    private final ApexRestANTLRHelper parserHelper;

    private final ApexClass apexClass = new ApexClass();

    public ApexRestBaseListener ( Map<String, String> sObjects, Map<String, String> apexPrimitives ) {
        parserHelper = new ApexRestANTLRHelper(sObjects, apexPrimitives);
    }

    /**
     * Called on exit, when the declaration's children are all built.
     */
    @Override
    public void exitTypeDeclaration ( JavaParser.TypeDeclarationContext ctx ) {
        if ( ctx.classDeclaration() != null )
            parserHelper.parseTypeDeclaration(ctx, apexClass);
    }

    public ApexClass getApexClass() {
        return apexClass;
    }

    public ApexRestANTLRHelper getParserHelper() {
        return parserHelper;
    }
}
