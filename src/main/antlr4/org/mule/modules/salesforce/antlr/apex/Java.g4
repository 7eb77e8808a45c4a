/*
 * Apex class source, as far as the REST metadata needs it: declarations, annotations and types.
 * Method bodies and initializers are read as balanced token runs. Keywords ignore case, as in Apex.
 */
grammar Java;

compilationUnit : typeDeclaration* EOF ;

typeDeclaration : classOrInterfaceModifier* (classDeclaration | interfaceDeclaration | enumDeclaration) ;

classOrInterfaceModifier : annotation | MODIFIER ;

modifier : classOrInterfaceModifier ;

classDeclaration : CLASS Identifier (EXTENDS type)? (IMPLEMENTS typeList)? classBody ;

interfaceDeclaration : INTERFACE Identifier (EXTENDS typeList)? classBody ;

enumDeclaration : ENUM Identifier block ;

classBody : '{' classBodyDeclaration* '}' ;

classBodyDeclaration : ';' | MODIFIER? block | modifier* memberDeclaration ;

memberDeclaration : methodDeclaration | fieldDeclaration | constructorDeclaration
    | classDeclaration | interfaceDeclaration | enumDeclaration ;

methodDeclaration : (type | VOID) Identifier formalParameters (block | ';') ;

constructorDeclaration : Identifier formalParameters block ;

// a property's accessors ({ get; set; }) take the place of the semicolon
fieldDeclaration : type variableDeclarators (';' | block) ;

variableDeclarators : variableDeclarator (',' variableDeclarator)* ;

variableDeclarator : variableDeclaratorId ('=' expression)? ;

variableDeclaratorId : Identifier ('[' ']')* ;

formalParameters : '(' formalParameterList? ')' ;

formalParameterList : formalParameter (',' formalParameter)* ;

formalParameter : MODIFIER? type variableDeclaratorId ;

type : classOrInterfaceType ('[' ']')* ;

// Apex has no primitive keywords (Integer, String and the like are class names), so nothing uses this
primitiveType : VOID ;

classOrInterfaceType : Identifier typeArguments? ('.' Identifier typeArguments?)* ;

typeArguments : '<' typeArgument (',' typeArgument)* '>' ;

typeArgument : type ;

typeList : type (',' type)* ;

annotation : '@' annotationName ('(' elementValuePairs? ')')? ;

annotationName : qualifiedName ;

qualifiedName : Identifier ('.' Identifier)* ;

elementValuePairs : elementValuePair (','? elementValuePair)* ;

elementValuePair : Identifier '=' elementValue ;

elementValue : ~('(' | ')' | ',') ;

expression : (balanced | typeArguments | ~(',' | ';' | '(' | ')' | '{' | '}' | '[' | ']'))+ ;

balanced : '(' (balanced | ~('(' | ')' | '{' | '}' | '[' | ']'))* ')'
    | '{' (balanced | ~('(' | ')' | '{' | '}' | '[' | ']'))* '}'
    | '[' (balanced | ~('(' | ')' | '{' | '}' | '[' | ']'))* ']' ;

block : '{' (block | ~('{' | '}'))* '}' ;

CLASS : C L A S S ;
INTERFACE : I N T E R F A C E ;
ENUM : E N U M ;
EXTENDS : E X T E N D S ;
IMPLEMENTS : I M P L E M E N T S ;
VOID : V O I D ;
MODIFIER : G L O B A L | P U B L I C | P R I V A T E | P R O T E C T E D | S T A T I C | F I N A L | V I R T U A L
    | A B S T R A C T | O V E R R I D E | W E B S E R V I C E | T E S T M E T H O D | T R A N S I E N T
    | (W I T H | W I T H O U T | I N H E R I T E D) [ \t\r\n]+ S H A R I N G ;
Identifier : [a-zA-Z_] [a-zA-Z0-9_]* ;
StringLiteral : '\'' (~['\\\r\n] | '\\' .)* '\'' ;
COMMENT : '/*' .*? '*/' -> skip ;
LINE_COMMENT : '//' ~[\r\n]* -> skip ;
WS : [ \t\r\n\u000C]+ -> skip ;
OTHER : . ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ; fragment E : [eE] ;
fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ; fragment I : [iI] ; fragment L : [lL] ;
fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ; fragment R : [rR] ;
fragment S : [sS] ; fragment T : [tT] ; fragment U : [uU] ; fragment V : [vV] ; fragment W : [wW] ;
fragment X : [xX] ;
