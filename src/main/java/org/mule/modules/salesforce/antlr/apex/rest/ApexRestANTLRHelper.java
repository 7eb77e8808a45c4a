/*
 * Walks an ANTLR parse tree, built by the generated Java grammar over Apex source, and fills
 * ApexClass, ApexMethod, Parameter, Type and Annotation objects from it. Each parse method takes
 * one grammar node, loops over its children, dispatches on the child's context class, and passes
 * the target object down to the matching method. The call chain therefore follows the grammar's
 * nesting: type declaration, then class body, members, methods, parameters and types. The only
 * shared state is customTypesEncountered, which setTypeName appends to across every call on one
 * instance and which callers read afterwards through getCustomTypesEncountered.
 */
package org.mule.modules.salesforce.antlr.apex.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Annotation;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexMethod;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Parameter;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Type;
import org.mule.modules.salesforce.antlr.apex.JavaParser;

/**
 * Helper class which contains methods used in applying of different rules required to parse the Apex Class ( which is the source ).
 */

public class ApexRestANTLRHelper {

    /**
     * Names of types that are keys of neither lookup map, in the order they were met; setTypeName
     * adds without checking, so a type used twice appears twice.
     */
    private List<String> customTypesEncountered = new ArrayList();

    /**
     * Only the keys are used, through containsKey; the values are never read here.
     */
    private Map<String, String> sObjectsMap;

    private Map<String, String> apexPrimitiveTypes;

    /**
     * Both maps are stored as given and consulted on every named type, so a null map makes the
     * first type lookup throw a NullPointerException.
     */
    public ApexRestANTLRHelper ( Map<String, String> sObjectsMap, Map<String, String> apexPrimitiveTypes ) {
        customTypesEncountered = new ArrayList();
        this.sObjectsMap = sObjectsMap;
        this.apexPrimitiveTypes = apexPrimitiveTypes;
    }

    /**
     * The method is used to set the name of the type and if it is neither an SObject nor an Apex primitive type then it
     * is added to the list of the custom types encountered which will be parsed at later stages.
     */
    private void setTypeName( Type type, String typeName ) {
        type.setName(typeName);
        // isCustomType returns true for names already known, so the negation records only unknown
        // names. Example: with "Account" in sObjectsMap and "String" in apexPrimitiveTypes,
        // "Account" and "String" are skipped and "MyWrapper" is appended.
        if ( !isCustomType(typeName) )
            customTypesEncountered.add(typeName);
    }

    /**
     * This method determines if the type is a known SObject type or an Apex primitive type.
     */
    private boolean isCustomType( String type ) {
        // True when the name is a key of either map; matching follows the maps' own key equality.
        return ( sObjectsMap.containsKey(type) || apexPrimitiveTypes.containsKey(type) );
    }

    /**
     * Entry point for a top-level type. Every modifier child attaches the one classAnnotation
     * object to the class, even a modifier that holds no annotation. Only a modifier's first child
     * is checked for an annotation, so all class annotations are written into that same object.
     */
    public void parseTypeDeclaration ( ParseTree typeDeclaration, ApexClass apexClass ) {

        int nrOfChildern = typeDeclaration.getChildCount();
        Annotation classAnnotation = new Annotation();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = typeDeclaration.getChild(i);
            if ( child instanceof JavaParser.ClassOrInterfaceModifierContext ) {
                apexClass.setClassAnnotation(classAnnotation);
                if ( child.getChildCount() > 0 && child.getChild(0) instanceof JavaParser.AnnotationContext )
                    parseAnnotation ( child.getChild(0), classAnnotation );
            } else if ( child instanceof JavaParser.ClassDeclarationContext ) {
                parseClassDeclaration( child, apexClass );
            }
        }

    }

    /**
     * Goes through the modifier children that come before a method; only class-or-interface
     * modifiers can carry annotations.
     */
    public void parseModifier ( ParseTree modifier, ApexMethod apexMethod ) {
        int nrOfChildern = modifier.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = modifier.getChild(i);
            if ( child instanceof JavaParser.ClassOrInterfaceModifierContext ) {
                parseClassOrInterfaceModifier( child, apexMethod );
            }
        }
    }

    /**
     * Each annotation found creates a fresh Annotation, which is handed to setHttpMethodAnnotation
     * before it is filled, so the method's annotation is populated in place.
     */
    public void parseClassOrInterfaceModifier ( ParseTree classOrInterfaceModifier, ApexMethod apexMethod ) {
        int nrOfChildern = classOrInterfaceModifier.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = classOrInterfaceModifier.getChild(i);
            if ( child instanceof JavaParser.AnnotationContext ) {
                Annotation methodAnnotation = new Annotation();
                apexMethod.setHttpMethodAnnotation(methodAnnotation);
                parseAnnotation( child, methodAnnotation );
            }
        }
    }

    /**
     * An annotation node holds its name and, optionally, key=value pairs; both are written into
     * the same Annotation.
     */
    public void parseAnnotation ( ParseTree annotation, Annotation apexAnnotation  ) {
        int nrOfChildern = annotation.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = annotation.getChild(i);
            if ( child instanceof JavaParser.AnnotationNameContext ) {
                parseAnnotationName( child, apexAnnotation );
            } else if ( child instanceof JavaParser.ElementValuePairsContext ) {
                parseElementValuePairs ( child, apexAnnotation );
            }
        }
    }

    /**
     * Each pair is passed in turn to parseElementValuePair with the same Annotation, so all pairs
     * call the same setters.
     */
    public void parseElementValuePairs ( ParseTree elementValuePairs, Annotation apexAnnotation ) {
        int nrOfChildern = elementValuePairs.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = elementValuePairs.getChild(i);
            if ( child instanceof JavaParser.ElementValuePairContext ) {
                parseElementValuePair( child, apexAnnotation );
            }
        }
    }

    public void parseElementValuePair ( ParseTree elementValuePair, Annotation apexAnnotation ) {
        int nrOfChildern = elementValuePair.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = elementValuePair.getChild(i);
            if ( child instanceof TerminalNodeImpl ) {
                if ( !child.getText().equals("=") )
                    apexAnnotation.setAttributeKey(child.getText());
            } else if ( child instanceof JavaParser.ElementValueContext ) {
                apexAnnotation.setAttributeValue(child.getText());
            }
        }
    }

    public void parseAnnotationName ( ParseTree annotationName, Annotation annotation ) {
        int nrOfChildern = annotationName.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = annotationName.getChild(i);
            // Only the qualified-name child carries the text; other children of the name node are
            // ignored.
            if ( child instanceof JavaParser.QualifiedNameContext ) {
                parseQualifiedName( child, annotation );
            }
        }
    }

    /**
     * Every terminal child is passed to setQualifiedName in order, including any '.' separators; a
     * single identifier such as HttpGet makes one call.
     */
    public void parseQualifiedName ( ParseTree qualifiedName, Annotation annotation ) {
        int nrOfChildern = qualifiedName.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = qualifiedName.getChild(i);
            if ( child instanceof TerminalNodeImpl ) {
                annotation.setQualifiedName( child.getText() );
            }
        }
    }

    /**
     * Only member declarations are processed; any other kind of body declaration is skipped.
     */
    public void parseClassBodyDeclaration ( ParseTree classBodyDeclaration, ApexClass apexClass ) {
        int nrOfChildern = classBodyDeclaration.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = classBodyDeclaration.getChild(i);
            if ( child instanceof JavaParser.MemberDeclarationContext ) {
                parseMemberDeclaration( child, apexClass );
            }
        }
    }

    /**
     * Takes the class body declaration, which is the parent of the member declaration, because the
     * modifier nodes that hold the method's annotations are its children.
     */
    private void parseMethodAnnotation (  ParseTree classBodyDeclaration, ApexMethod apexMethod ) {
        int nrOfChildern = classBodyDeclaration.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = classBodyDeclaration.getChild(i);
            if ( child instanceof JavaParser.ModifierContext ) {
                parseModifier( child, apexMethod );
            }
        }
    }

    public void parseMemberDeclaration ( ParseTree memberDeclaration, ApexClass apexClass ) {
        int nrOfChildern = memberDeclaration.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = memberDeclaration.getChild(i);
            if ( child instanceof JavaParser.MethodDeclarationContext ) {
                ApexMethod apexMethod = new ApexMethod();
                // The method is registered on the class before it is filled, so the class holds
                // the same object that the next two calls complete.
                apexClass.addMethod(apexMethod);
                // the method modifiers (annotations) are siblings of the member declaration
                parseMethodAnnotation(memberDeclaration.getParent(), apexMethod);
                parseMethodDeclaration(child, apexMethod);
            } else if ( child instanceof JavaParser.FieldDeclarationContext ) {
                // Field declarations become Parameter entries on the class, one for each declared
                // variable.
                apexClass.addMembers(parseFieldDeclaration( child ));
            } else if ( child instanceof JavaParser.ClassDeclarationContext ) {
                // An inner class is parsed by the same helper, so the custom types it uses go into
                // the same customTypesEncountered list.
                ApexClass innerClass = new ApexClass();
                apexClass.addInnerClass(innerClass);
                parseClassDeclaration( child, innerClass );
            }
        }
    }

    /**
     * The class name is the terminal right after the "class" keyword. Example: children "class",
     * "MyWrapper", classBody set the position to 0, so the name is taken at index 1.
     */
    public void parseClassDeclaration ( ParseTree classDeclaration, ApexClass apexClass ) {
        int nrOfChildern = classDeclaration.getChildCount();
        int classDeclaratorPosition = -1;
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = classDeclaration.getChild(i);
            if ( child instanceof TerminalNodeImpl ) {
                if ( child.getText().equals("class") )
                    classDeclaratorPosition = i;
                else {
                    if ( i == classDeclaratorPosition + 1 )
                        apexClass.setName(child.getText());
                }

            } else if ( child instanceof JavaParser.ClassBodyContext ) {
                parseClassBody( child, apexClass );
            }
        }
    }

    public void parseClassBody ( ParseTree classBody, ApexClass apexClass ) {
        int nrOfChildern = classBody.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = classBody.getChild(i);
            if ( child instanceof JavaParser.ClassBodyDeclarationContext ) {
                parseClassBodyDeclaration( child, apexClass );
            }
        }
    }

    /**
     * The type node is parsed before the declarators, and every variable in one declaration shares
     * that single Type instance. Example: "String a, b;" yields two Parameters, named a and b,
     * with the same Type object.
     */
    public List<Parameter> parseFieldDeclaration (ParseTree fieldDeclaration) {
        int nrOfChildern = fieldDeclaration.getChildCount();
        Type type = null;
        List<Parameter> parameters = new ArrayList();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = fieldDeclaration.getChild(i);
            if ( child instanceof JavaParser.TypeContext ) {
                type = new Type();
                parseType( child, type );
            } else if ( child instanceof JavaParser.VariableDeclaratorsContext ) {
                parameters.addAll(parseVariableDeclarators(child, type));
            }
        }
        return  parameters;
    }

    /**
     * Collects the variables of every declarator, in source order.
     */
    public List<Parameter> parseVariableDeclarators (ParseTree variableDeclarators, Type type) {
        List<Parameter> parameters = new ArrayList();
        int nrOfChildern = variableDeclarators.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = variableDeclarators.getChild(i);
            if ( child instanceof JavaParser.VariableDeclaratorContext ) {
                parameters.addAll(parseVariableDeclarator(child, type));
            }
        }
        return parameters;
    }

    /**
     * One Parameter is made for each declarator id, and nested declarators are handled by
     * recursion with the same Type.
     */
    public List<Parameter> parseVariableDeclarator (ParseTree variableDeclarator, Type type) {
        List<Parameter> parameters = new ArrayList();
        int nrOfChildern = variableDeclarator.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = variableDeclarator.getChild(i);
            if ( child instanceof JavaParser.VariableDeclaratorIdContext ) {
                Parameter variable = new Parameter();
                variable.setType(type);
                parseVariableDeclaratorId (child, variable);
                parameters.add(variable);
            } else if ( child instanceof JavaParser.VariableDeclaratorContext ) {
                parameters.addAll(parseVariableDeclarator(child, type));
            }
        }
        return parameters;
    }

    /**
     * Every terminal child is passed to setParameterName in order.
     */
    public void parseVariableDeclaratorId (ParseTree variableDeclaratorId, Parameter variable) {
        int nrOfChildern = variableDeclaratorId.getChildCount();
        for ( int i = 0; i < nrOfChildern; i ++ ) {
            ParseTree child = variableDeclaratorId.getChild(i);
            if ( child instanceof TerminalNodeImpl ) {
                variable.setParameterName(child.getText());
            }
        }
    }

    /**
     * Relies on the child layout: child 0 is the return type, child 1 the name and child 2 the
     * formal parameters. When any children exist, child 0 must yield at least one Parameter, or
     * get(0) throws. Example: "List<Account> getAll()" gives an output whose Type is a list of
     * Account, the name getAll, and an empty input list.
     */
    public void parseMethodDeclaration ( ParseTree methodDeclaration, ApexMethod method ) {
        if ( methodDeclaration.getChildCount() > 0 ) {
            ParseTree outputType = methodDeclaration.getChild(0);
            // A terminal return type such as void becomes a Parameter built from its token text.
            if ( outputType instanceof  TerminalNodeImpl ) {
                Parameter outputParameter = new Parameter(outputType.toString());
                method.setOutput( outputParameter );
            } else {
                List<Parameter> outputParameterList = new ArrayList();
                // The type node's own children go through parseFormalParameters, which makes one
                // Parameter for each class-or-interface or primitive type child; a trailing "[]"
                // there marks that Parameter's type as a list.
                parseFormalParameters(outputType, outputParameterList);
                method.setOutput( outputParameterList.get(0) );
            }
            ParseTree methodName = methodDeclaration.getChild(1);
            method.setName(methodName.getText());
            ParseTree inputParameters = methodDeclaration.getChild(2);
            List<Parameter> inputParametersList = new ArrayList();
            parseFormalParameters (inputParameters, inputParametersList);
            method.setInputParameters(inputParametersList);
        }
    }

    /**
     * Named types are handled by parseClassOrInterfaceType, and terminal children such as brackets
     * are concatenated to detect array syntax.
     */
    public void parseType( ParseTree type, Type parameterType ) {
        int noOfChildren = type.getChildCount();
        if ( noOfChildren > 0 ) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = type.getChild(i);
                if ( child instanceof JavaParser.ClassOrInterfaceTypeContext ) {
                    parseClassOrInterfaceType( child, parameterType );
                } else if ( child instanceof TerminalNodeImpl ) {
                    sb.append(child.getText());
                }
            }
            // an array type is represented as a list of the element type
            if ( sb.toString().startsWith("[") && sb.toString().endsWith("]") ) {
                // The copy must be made before clear(), so the element type keeps the name and
                // flags parsed so far. Example: "Account[]" first names the Type Account, then
                // turns it into a list whose generic type is Account.
                Type genericType = new Type(parameterType);
                parameterType.clear();
                parameterType.setGenericTypeName(genericType);
                parameterType.setList(true);
                sb.setLength(0);
            }
        }
    }

    /**
     * "list" and "map", matched in any case, set the collection flags instead of naming the Type.
     * Any other terminal text is concatenated into the name.
     */
    public void parseClassOrInterfaceType ( ParseTree classOrInterfaceType, Type parameterType ) {
        int noOfChildren = classOrInterfaceType.getChildCount();
        if ( noOfChildren > 0 ) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = classOrInterfaceType.getChild(i);
                if ( child instanceof TerminalNodeImpl ) {
                    if ( child.getText().toLowerCase().equals("list") ) {
                        parameterType.setList(true);
                    } else if ( child.getText().toLowerCase().equals("map") ) {
                        parameterType.setMap(true);
                    } else {
                        sb.append(child.getText());
                    }
                } else if ( child instanceof JavaParser.TypeArgumentsContext ) {
                    // For a List or Map, the type arguments go into a new inner Type that becomes
                    // the generic type, so "List<Account>" leaves the outer name unset and records
                    // only Account. For Map<String, Account>, both arguments are parsed into that
                    // one inner Type.
                    if ( parameterType.isList() || parameterType.isMap() ) {
                        Type parameterInnerType = new Type();
                        parameterType.setGenericTypeName(parameterInnerType);
                        parseTypeArguments( child, parameterInnerType );
                    } else
                        parseTypeArguments( child, parameterType );
                }
            }
            // An empty name is never sent to setTypeName, so bare collection keywords are not
            // recorded as custom types.
            if ( !sb.toString().isEmpty() ) {
                setTypeName(parameterType,sb.toString());
            }
        }
    }

    /**
     * Each type argument is parsed into the same target Type, in order.
     */
    public void parseTypeArguments ( ParseTree typeArguments, Type parameterType ) {
        int noOfChildren = typeArguments.getChildCount();
        if ( noOfChildren > 0 ) {
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = typeArguments.getChild(i);
                if ( child instanceof JavaParser.TypeArgumentContext ) {
                    parseTypeArgument( child, parameterType );
                }
            }
        }
    }

    /**
     * Only type children are parsed; any other child of a type argument is ignored.
     */
    public void parseTypeArgument ( ParseTree typeArgument, Type parameterType ) {
        int noOfChildren = typeArgument.getChildCount();
        if ( noOfChildren > 0 ) {
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = typeArgument.getChild(i);
                if ( child instanceof JavaParser.TypeContext ) {
                    parseType( child, parameterType );
                }
            }
        }
        System.out.println(typeArgument);
    }

    /**
     * Serves both return types and parameter lists. Type children each create a new Parameter, and
     * terminal texts such as brackets and parentheses are gathered in sb. Example: for a method's
     * "(" formalParameterList ")", sb is "(" at the list and "()" at the end, so no list flag is
     * set.
     */
    public void parseFormalParameters (ParseTree formalParameters, List<Parameter> parameterList) {
        int noOfChildren = formalParameters.getChildCount();
        if ( noOfChildren > 0 ) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = formalParameters.getChild(i);
                if ( child instanceof JavaParser.ClassOrInterfaceTypeContext ) {
                    Parameter parameter = new Parameter();
                    Type parameterType = new Type();
                    parameter.setType(parameterType);
                    parameterList.add(parameter);
                    parseClassOrInterfaceType( child, parameterType );
                } else if ( child instanceof TerminalNodeImpl ) {
                    sb.append(child.getText());
                } else if ( child instanceof JavaParser.PrimitiveTypeContext ) {
                    Parameter parameter = new Parameter(child.getText());
                    parameterList.add(parameter);
                } else if ( child instanceof JavaParser.FormalParameterListContext ) {
                    if ( sb.toString().startsWith("[") && sb.toString().endsWith("]") ) {
                        parameterList.get(i-1).getType().setList(true);
                        sb.setLength(0);
                    }
                    parseFormalParameterList (child, parameterList);
                } else if (  child instanceof JavaParser.TypeContext ) {
                    Parameter parameter = new Parameter();
                    Type parameterType = new Type();
                    parameter.setType(parameterType);
                    parameterList.add(parameter);
                    parseType( child, parameterType );
                }
            }
            // After the loop, bracket terminals mark the last Parameter's type as a list, while
            // its name is kept. This differs from parseType, which wraps the element type.
            // Example: children Account, "[", "]" give one Parameter typed Account with the list
            // flag set.
            if ( sb.toString().startsWith("[") && sb.toString().endsWith("]") ) {
                parameterList.get(parameterList.size()-1).getType().setList(true);
                sb.setLength(0);
            }
            System.out.println(sb.toString());
        }
    }

     /**
      * Formal parameters are appended to the shared list in source order.
      */
     public void parseFormalParameterList ( ParseTree formalParameterList, List<Parameter> parameterList  ) {
        int noOfChildren = formalParameterList.getChildCount();
        if ( noOfChildren > 0 ) {
            for ( int i = 0; i < noOfChildren; i ++ ) {
                ParseTree child = formalParameterList.getChild(i);
                if ( child instanceof JavaParser.FormalParameterContext ) {
                    parseFormalParameter( child, parameterList );
                }
            }
        }
    }

    /**
     * Exactly one Parameter is added for each non-empty formal parameter node, even if neither a
     * type nor a primitive child was found.
     */
    public void parseFormalParameter ( ParseTree formalParameter, List<Parameter> parameterList ) {
        int noOfChildren = formalParameter.getChildCount();
        if ( noOfChildren > 0 ) {
            Parameter parameter = new Parameter();
            for ( int i  = 0; i< noOfChildren; i ++ ) {
                ParseTree child = formalParameter.getChild(i);
                if ( child instanceof JavaParser.TypeContext ) {
                    Type parameterType = new Type();
                    parameter.setType(parameterType);
                    parseType( child, parameterType );
                } else if ( child instanceof JavaParser.VariableDeclaratorIdContext ) {
                    // This uses the overload that returns the id as a String, not the one that
                    // sets it on the Parameter.
                    parameter.setParameterName(parseVariableDeclaratorId( child ));
                } else if ( child instanceof JavaParser.PrimitiveTypeContext ) {
                    // A primitive type becomes a Type built directly from its text, without a
                    // check against the lookup maps.
                    parameter.setType(new Type(child.getText()));
                }
            }
            parameterList.add(parameter);
        }
    }

    /**
     * Returns "" when the node has no children; otherwise it returns the toString of the first
     * child, which for an ANTLR terminal node is its token text.
     */
    public String parseVariableDeclaratorId( ParseTree variableDeclaratorId ) {
        String variableId = "";
        int noOfChildren = variableDeclaratorId.getChildCount();
        if ( noOfChildren > 0 ) {
            variableId = variableDeclaratorId.getChild(0).toString();
        }
        return variableId;
    }

    /**
     * Returns the live list, so callers see later additions and their own changes affect this
     * helper.
     */
    public List<String> getCustomTypesEncountered() {
        return customTypesEncountered;
    }

    /**
     * Replaces the list; later calls to setTypeName append into the list given here.
     */
    public void setCustomTypesEncountered(List<String> customTypesEncountered) {
        this.customTypesEncountered = customTypesEncountered;
    }
}
