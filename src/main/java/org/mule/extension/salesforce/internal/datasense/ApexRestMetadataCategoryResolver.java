/*
 * Builds design-time metadata for Salesforce Apex REST operations: it lists the callable methods
 * as metadata keys and describes each method's input and output as Mule metadata types. getKeys
 * fetches Apex class source through the search service and parses each class with
 * ApexRestANTLRParser. For every HTTP-annotated method of a class carrying a valid RestResource
 * annotation, it emits a two-level key whose child id packs the method details into '^'-separated
 * segments. getInputMetadata and getOutputType join the parent and first child ids with "||",
 * re-fetch and re-parse that one class, and pass it to getMethodMetadata. handleParameter and
 * handleCustomParameter then call each other recursively to turn Apex types into nested object,
 * array and map shapes. Classes that fail to parse become placeholder keys containing
 * exceptionMessage, and both type resolvers answer those keys with the any type.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassInnerType;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Annotation;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexClass;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.ApexMethod;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Parameter;
import org.mule.extension.salesforce.internal.service.apex.rest.representation.Type;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.modules.salesforce.antlr.apex.rest.ApexRestANTLRParser;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApexRestMetadataCategoryResolver
    implements InputTypeResolver<MetadataKey>, TypeKeysResolver, OutputTypeResolver<MetadataKey> {

  private static final Logger logger = LoggerFactory.getLogger(ApexRestMetadataCategoryResolver.class);

  private static final String APEXCLASS = "ApexClass";
  /**
   * Both this name and the urlMapping key below are compared case-insensitively in
   * isApexAValidRestResource.
   */
  private static final String REST_RESOURCE_ANNOTATION_NAME = "RestResource";
  private static final String URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY = "urlMapping";
  /**
   * Serves two purposes: it forms part of the placeholder key text built in getKeys, and it is the
   * substring getInputMetadata and getOutputType search for to detect those keys. Editing it
   * changes both sides together.
   */
  private static final String exceptionMessage = "Exception ocurred when trying to parse the body of apex class";

  /**
   * The only instance state. Each resolver call asks it for fresh metadata and search services
   * bound to the connection taken from the context.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    SearchService searchService = serviceFactory.searchService(soapConnection);

    Set<MetadataKey> keys = new HashSet<>();
    // Map keyed by SObject type name, handed to the parser for each class.
    Map<String, String> sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);

    // The class names and the fetch-all flag come from the Apex configuration. When no Apex
    // parameters are set, they fall back to an empty list and false.
    List<Map<String, Object>> data = SalesforceUtils.getApexClassesData(searchService,
                                                                        extractApexClassNames(apexConfiguration),
                                                                        extractFetchAllApexRestMetadata(apexConfiguration));
    // With no class data there is nothing to parse, so an empty key set is returned.
    if (data.isEmpty()) {
      return keys;
    }

    for (Map<String, Object> aData : data) {
      String classBody = (String) aData.get("Body");
      String className = (String) aData.get("Name");
      // A new parser instance is created for each class body, so no parser object is shared
      // between classes.
      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap);
      try {
        ApexClass apexClass = parser.parse(classBody);
        // Classes that parse but are not REST resources produce no key at all, not even a
        // placeholder.
        if (isApexAValidRestResource(apexClass)) {
          for (ApexMethod method : apexClass.getMethods()) {
            if (isApexClassMethodAnnotated(method)) {
              StringBuilder idBuilder = new StringBuilder();
              // Each annotated method creates its own parent key, identified by the class name,
              // holding exactly one child. A class with three REST methods therefore adds three
              // parent keys with the same id.
              String firstLevelLabel = className;

              /*
               * The id is composed of the method name, the resource URL, the http method type
               * (get,post,put,etc), the output type and the input parameters, separated by '^' characters.
               */
              idBuilder.append(method.getName());
              idBuilder.append("^");

              /*
               * The first and last characters of the resource URL are removed
               * before it is added to the id
               */
              StringBuilder resourceUrl = new StringBuilder(apexClass.getClassAnnotation().getAttributeValue());
              // isApexAValidRestResource guarantees at least one character here. A value of
              // exactly one character is emptied by the first delete, and the second delete then
              // gets index -1 and throws. That exception is caught below and the class becomes a
              // placeholder key.
              resourceUrl.deleteCharAt(0);
              resourceUrl.deleteCharAt(resourceUrl.length() - 1);

              idBuilder.append(resourceUrl.toString());
              idBuilder.append("^");

              // The isApexClassMethodAnnotated check above means the annotation reaching this
              // point has a non-empty qualified name.
              Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();
              if (httpMethodAnnotation == null) {
                idBuilder.append("");
              } else {
                idBuilder.append(httpMethodAnnotation.getQualifiedName());
              }
              idBuilder.append("^");
              // The output type is appended in its string form.
              idBuilder.append(method.getOutput().getType());
              idBuilder.append("^");

              // The list's text form is bracketed, so stripping the first and last characters
              // turns "[a, b]" into "a, b". An empty list prints as "[]", which yields an empty
              // substring, so the id then ends with '^'.
              String inputTypes = method.getInputParameters().toString();
              if (inputTypes.length() > 1) {
                idBuilder.append(inputTypes.substring(1, inputTypes.length() - 1));
              }

              // escapeXml turns characters such as '<' and '&' into entities, so a generic type
              // like List<X> appears as List&lt;X&gt; in the id. getMetadata reads only the first
              // segment, the method name, back from this id.
              String id = StringEscapeUtils.escapeXml(idBuilder.toString());
              String secondLevelLabel = method.getName();
              MetadataKeyBuilder composedMetaDataKeyBuilder = MetadataKeyBuilder.newKey(firstLevelLabel)
                  .withChild(MetadataKeyBuilder.newKey(id).withDisplayName(secondLevelLabel))
                  .withDisplayName(firstLevelLabel);

              keys.add(composedMetaDataKeyBuilder.build());
            }
          }
        }
      } catch (Exception e) {
        // Any exception thrown while parsing or building ids for this class ends up here. It is
        // turned into a placeholder key, and both the parent and the child ids contain
        // exceptionMessage so the type resolvers can recognise them.
        String exceptionId =
            className + "-" + exceptionMessage + ". The exception message is:" + e.getMessage();
        MetadataKeyBuilder composedMetaDataKeyBuilder =
            MetadataKeyBuilder.newKey(exceptionId)
                .withChild(MetadataKeyBuilder.newKey("Method could not be retrieved because " + exceptionMessage
                    + ". The exception message is:" + e.getMessage()))
                .withDisplayName(exceptionId);
        keys.add(composedMetaDataKeyBuilder.build());
        // The error is logged together with the class name, and the loop continues with the next
        // class.
        logger.error(exceptionMessage + ":" + className, e);
      }

    }
    return keys;
  }

  /**
   * Returns false when the configuration has no Apex parameters.
   */
  private boolean extractFetchAllApexRestMetadata(ApexConfiguration apexConfiguration) {
    if (apexConfiguration.getApexParameters() != null) {
      return apexConfiguration.getApexParameters().isFetchAllApexRestMetadata();
    }
    return false;
  }

  /**
   * Returns an empty list when the configuration has no Apex parameters.
   */
  private List<String> extractApexClassNames(ApexConfiguration apexConfiguration) {
    if (apexConfiguration.getApexParameters() != null) {
      return apexConfiguration.getApexParameters().getApexClassNames();
    }
    return Collections.emptyList();
  }

  /**
   * Checks if the method has an HTTP method annotation with a non-empty name.
   */
  protected boolean isApexClassMethodAnnotated(ApexMethod method) {
    // StringUtils.isEmpty treats both null and "" as empty, so a missing annotation and a blank
    // name are both rejected.
    Annotation httpMethodAnnotation = method.getHttpMethodAnnotation();
    return httpMethodAnnotation != null && !StringUtils.isEmpty(httpMethodAnnotation.getQualifiedName());
  }

  /**
   * Checks if the apex is annotated to be a valid REST resource. For that it needs to have the annotation @RestResource with the
   * specified
   * property urlMapping.
   */
  protected boolean isApexAValidRestResource(@NotNull ApexClass apexClass) {
    // A class with no class-level annotation can never be a REST resource.
    Annotation classAnnotation = apexClass.getClassAnnotation();
    if (classAnnotation == null) {// Apex class doesn't have annotations
      return false;
    }
    String annotationName = classAnnotation.getQualifiedName();
    String urlMappingKey = classAnnotation.getAttributeKey();
    String urlMappingValue = classAnnotation.getAttributeValue();

    // All three conditions must hold. For example, "restresource" with key "URLMAPPING" is
    // accepted. The non-empty value is what lets getKeys safely remove its first character.
    return StringUtils.equalsIgnoreCase(REST_RESOURCE_ANNOTATION_NAME, annotationName)
        && StringUtils.equalsIgnoreCase(URL_MAPPING_REST_RESOURCE_ATTRIBUTE_KEY, urlMappingKey)
        && StringUtils.isNotEmpty(urlMappingValue);
  }

  @Override
  public String getResolverName() {
    // The fully qualified class name is used as the resolver name.
    return ApexRestMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, MetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);

    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    SearchService searchService = serviceFactory.searchService(soapConnection);

    // Produces "parentId||childId" using only the first child. A key with no children fails with
    // "Unable to parse class name!".
    String keyIdAsString =
        metadataKey.getId() + "||"
            + metadataKey.getChilds().stream().findFirst()
                .orElseThrow(() -> new MetadataResolvingException("Unable to parse class name!", FailureCode.UNKNOWN)).getId();
    // Placeholder keys from failed parses are answered with the any type and never reach
    // Salesforce.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JavaTypeLoader.JAVA).anyType().build();
    }
    // true selects input metadata in getMethodMetadata.
    return getMetadata(metadataService, searchService, metadataKey, true);
  }

  private MetadataType getMetadata(MetadataAPIService metadataService, SearchService searchService, MetadataKey key,
                                   boolean inputMetadata)
      throws MetadataResolvingException {

    String keyIdAsString =
        key.getId() + "||"
            + key.getChilds().stream().findFirst()
                .orElseThrow(() -> new MetadataResolvingException("Unable to parse class name!", FailureCode.UNKNOWN)).getId();
    String[] metKey = keyIdAsString.split("\\|\\|");
    String className = metKey[0];
    String methodId = metKey[1];
    String[] methodIdParts = methodId.split("\\^");
    String methodName = methodIdParts[0];
    List<String> classNameAsList = new ArrayList<>();
    classNameAsList.add(className);

    // Fetches only the named class; the fetch-all flag is false so no other classes are pulled.
    List<Map<String, Object>> data = SalesforceUtils.getApexClassesData(searchService, classNameAsList, false);
    Map<String, String> sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);

    ApexClass apexClass = null;
    Map<String, ApexClass> apexClasses = null;

    // Only the first returned record is parsed.
    if (!data.isEmpty()) {
      Map<String, Object> aData = data.get(0);
      String classBody = (String) aData.get("Body");
      ApexRestANTLRParser parser = new ApexRestANTLRParser(searchService, sObjectsMap);
      apexClass = parser.parse(classBody);
      // Read after parse; this map of class name to ApexClass is what handleCustomParameter
      // searches when resolving custom types.
      apexClasses = parser.getApexClassesMapNeeded();
      return getMethodMetadata(metadataService, apexClass, methodName, inputMetadata, apexClasses);
    } else {
      // If the class no longer exists in the org, resolution fails with its name in the message.
      throw new MetadataResolvingException("During Datasense, class " + className + " could not be retrieved from Salesforce!",
                                           FailureCode.UNKNOWN);
    }
  }

  /**
   * Every method whose name matches is processed into the same object builder, so overloads with
   * one name contribute fields to a single type. If no method matches, the result is an empty
   * object type.
   */
  public MetadataType getMethodMetadata(MetadataAPIService metadataService, final ApexClass apexClass, final String methodName,
                                        boolean inputMetadata, Map<String, ApexClass> apexClasses)
      throws MetadataResolvingException {

    // dynamicObject is owned by typeBuilder, so the final typeBuilder.build() returns the object
    // filled in by the branches below.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    ObjectTypeBuilder dynamicObject = typeBuilder.objectType();

    // Supplies the SObject type names that send a parameter down the SObject branch of
    // handleParameter.
    Map<String, String> sObjectsMap = SalesforceUtils.getMapOfSObjectTypes(metadataService);

    for (ApexMethod method : apexClass.getMethods()) {
      if (methodName.equals(method.getName())) {

        if (inputMetadata) {
          List<Parameter> inputTypes = method.getInputParameters();

          // When the resource URL has wildcard parameters, the top object is given the id
          // URLParameters and gets one field per label. Two labels a and b give fields a and b.
          List<String> wildCardParameters = apexClass.getUrlWildCardParameters();
          if (!wildCardParameters.isEmpty()) {
            ObjectTypeBuilder dynamicInnerObject = dynamicObject.id("URLParameters");
            for (String parameterLabel : wildCardParameters) {
              dynamicInnerObject.addField().key(parameterLabel).label(parameterLabel);
            }
          } else {
            // A method with neither URL wildcards nor input parameters has no input, so it is
            // described by the null type.
            if (inputTypes.isEmpty()) {
              return buildNullMetadataType();
            }
          }

          if (!inputTypes.isEmpty()) {
            dynamicObject =
                handleMethodInputParameters(metadataService, inputTypes, dynamicObject, sObjectsMap, apexClasses,
                                            apexClass.getName());
          }
        } else {
          // A void return yields the null type. Otherwise the output becomes a single field named
          // after the method, so doGet gives doGetOutput.
          Type type = method.getOutput().getType();
          if (!"void".equals(type.getName())) {
            dynamicObject =
                handleParameter(metadataService, methodName + "Output", type, dynamicObject, sObjectsMap, false, apexClasses,
                                apexClass.getName());
          } else {
            return buildNullMetadataType();
          }
        }
      }
    }
    return typeBuilder.build();
  }

  /**
   * Used to mark "no input" and "no output" as the null type.
   */
  private MetadataType buildNullMetadataType() {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    return typeBuilder.nullType().build();
  }

  /**
   * Adds one field for the given type to result and returns that same builder. The checks run in a
   * fixed order: SObject types first, then Apex primitives, then custom lists, custom maps and
   * plain custom classes. A type that is found in sObjectsMap is therefore never treated as a
   * custom class.
   */
  private ObjectTypeBuilder handleParameter(MetadataAPIService metadataService, final String name, Type type,
                                            final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                            boolean inputMetadata, Map<String, ApexClass> apexClasses,
                                            String currentClassName)
      throws MetadataResolvingException {
    String typeToCheck = null;
    try {
      // The generic type is the name that drives the dispatch below; a SalesforceException from it
      // is rethrown as a metadata failure.
      typeToCheck = type.getGenericType();
    } catch (SalesforceException e) {
      throw new MetadataResolvingException("Unable to resolve type", FailureCode.UNKNOWN, e);
    }

    if (sObjectsMap.containsKey(typeToCheck)) {
      ObjectTypeBuilder dynamicInnerObject;
      // A list of an SObject becomes an array field whose element is an object with id and label
      // set to the field name.
      if (type.isList()) {
        BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
        dynamicInnerObject = typeBuilder.objectType().id(name).label(name);
        result.addField().value().arrayType().of(dynamicInnerObject);
      } else if (type.isMap()) {
        // For a map, one BaseTypeBuilder is used in turn for an object named after the field, a
        // string type with id key, and finally an object with id value labelled with the SObject
        // type. That last object is the one that receives the SObject fields.
        BaseTypeBuilder listBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
        listBuilder.objectType().id(name).label(name);
        result.addField().value().arrayType().of(listBuilder);
        listBuilder.stringType().id("key");
        dynamicInnerObject = listBuilder.objectType().id("value").label(typeToCheck);
      } else {
        dynamicInnerObject = result.addField().value().objectType().id(name).label(name);
      }
      // The manager pairs the inner object with a field finder, so the aggregator writes the
      // SObject's fields into that inner object.
      DynamicObjectBuilderManager currentDynamicObjectBuilderManager =
          new DynamicObjectBuilderManager(new SObjectFieldFinder(metadataService), dynamicInnerObject);
      MetadataEnricherFactory currentMetadataEnricherFactory;

      // The enricher factory is chosen by direction: input or output. Both creators are given the
      // same manager, type name and 0.
      if (inputMetadata) {
        InputMetadataEnricherFactoryCreator inputMetadataEnricherFactoryCreator =
            new InputMetadataEnricherFactoryCreator(metadataService);
        currentMetadataEnricherFactory =
            inputMetadataEnricherFactoryCreator
                .createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck, 0);
      } else {
        OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator =
            new OutputMetadataEnricherFactoryCreator(metadataService);
        currentMetadataEnricherFactory =
            outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(currentDynamicObjectBuilderManager, typeToCheck,
                                                                               0);
      }
      SObjectMetadataAgregator sObjectMetadataAgregator =
          new SObjectMetadataAgregator(currentMetadataEnricherFactory, typeToCheck, currentDynamicObjectBuilderManager, metadataService);
      try {
        // Any failure while computing SObject fields is wrapped with the field name, for example
        // "Unable to resolve metadata for: acct".
        sObjectMetadataAgregator.computeMetadata();
      } catch (Exception e) {
        throw new MetadataResolvingException("Unable to resolve metadata for: " + name, FailureCode.UNKNOWN, e);
      }
    } else if (SalesforceUtils.apexPrimitives.containsKey(typeToCheck)) {
      // The parse result is discarded; the call only rejects primitive names it cannot handle,
      // passing its message on unchanged.
      try {
        ApexClassInnerType.parse(typeToCheck);
      } catch (SalesforceException e) {
        throw new MetadataResolvingException(e.getMessage(), FailureCode.UNKNOWN, e);
      }
      // These are the same list, map and single shapes as the SObject branch, but no fields are
      // added inside them.
      if (type.isList()) {
        BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
        ObjectTypeBuilder dynamicInnerObject = typeBuilder.objectType().id(name).label(name);
        result.addField().value().arrayType().of(dynamicInnerObject);
      } else if (type.isMap()) {
        BaseTypeBuilder listBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
        listBuilder.objectType().id(name).label(name);
        result.addField().value().arrayType().of(listBuilder);
        listBuilder.stringType().id("key");
        listBuilder.objectType().id("value").label(typeToCheck);
      } else {
        result.addField().value().objectType().id(name).label(name);
      }
    } else if (type.isList()) {

      // The element object of a custom list has no id or label; its fields come from the class
      // members added by handleCustomParameter.
      BaseTypeBuilder listGenericType = new BaseTypeBuilder(JavaTypeLoader.JAVA);
      ObjectTypeBuilder dynamicInnerObject = listGenericType.objectType();
      result.addField().value().arrayType().of(dynamicInnerObject);
      handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                            currentClassName);
    } else if (type.isMap()) {
      // Same map layout as above; the class members are then added to the value object.
      BaseTypeBuilder listBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
      listBuilder.objectType().id(name).label(name);
      result.addField().value().arrayType().of(listBuilder);
      listBuilder.stringType().id("key");
      ObjectTypeBuilder dynamicInnerObject = listBuilder.objectType().id("value").label(typeToCheck);
      handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                            currentClassName);
    } else {
      // Unlike the SObject branch, a plain custom type is labelled with its type name rather than
      // the field name.
      ObjectTypeBuilder dynamicInnerObject = result.addField().value().objectType().id(name).label(typeToCheck);
      handleCustomParameter(metadataService, name, typeToCheck, dynamicInnerObject, sObjectsMap, inputMetadata, apexClasses,
                            currentClassName);
    }
    return result;
  }

  private ObjectTypeBuilder handleCustomParameter(MetadataAPIService metadataService, final String name, String typeToCheck,
                                                  final ObjectTypeBuilder result, final Map<String, String> sObjectsMap,
                                                  boolean inputMetadata, Map<String, ApexClass> apexClasses,
                                                  String currentClassName)
      throws MetadataResolvingException {
    // A qualified inner type such as "Wrapper.Line" splits into ["Wrapper", "Line"], while a plain
    // "Line" gives a single segment.
    String[] innerType = typeToCheck.split("\\.");

    /*
     * Check for the first element of the inner type which corresponds to the name of the class
     */
    ApexClass primaryClass = apexClasses.get(innerType[0]);

    // The type is first looked up by its first segment among the classes collected by the parser.
    ApexClass customClass = primaryClass;

    // When the first segment is not a known class, it is searched for among the inner classes of
    // currentClassName, which must then be present in apexClasses.
    if (primaryClass == null) { // If the class is not found in the classes map then it
      // should be found on the inner classes of the current class

      for (ApexClass innerApexClass : apexClasses.get(currentClassName).getInnerClasses()) {
        // There is no break here, so if several inner classes share the name, the last one wins.
        if (innerType[0].equals(innerApexClass.getName())) {
          customClass = innerApexClass;
        }
      }
    } else { // The type is in another class, so we have to check in the inner classes

      // Each further segment descends one level into the inner classes, taking the first name
      // match. For "Wrapper.Line" this moves from Wrapper to its inner class Line. A segment with
      // no match leaves customClass at the previous level.
      for (int i = 1; i < innerType.length; i++) {
        for (ApexClass innerClass : customClass.getInnerClasses()) {
          if (innerClass.getName().equals(innerType[i])) {
            customClass = innerClass;
            break;
          }
        }
      }
    }
    // Each member becomes a field on result through handleParameter, which may call back here for
    // nested custom types. currentClassName stays the method's class throughout the recursion.
    for (Parameter member : customClass.getMembers()) {
      handleParameter(metadataService, member.getParameterName(), member.getType(), result, sObjectsMap, inputMetadata,
                      apexClasses, currentClassName);
    }
    return result;
  }

  private ObjectTypeBuilder handleMethodInputParameters(MetadataAPIService metadataService, List<Parameter> inputTypes,
                                                        ObjectTypeBuilder dynamicObject, Map<String, String> sObjectsMap,
                                                        Map<String, ApexClass> apexClasses, String currentClassName)
      throws MetadataResolvingException {
    // All parameters are added as fields of the same builder, always as input metadata. The
    // returned builder is that same object, unchanged when the list is empty.
    ObjectTypeBuilder resultedDynamicObject = dynamicObject;
    for (Parameter parameter : inputTypes) {
      String name = parameter.getParameterName();
      Type type = parameter.getType();
      resultedDynamicObject =
          handleParameter(metadataService, name, type, dynamicObject, sObjectsMap, true, apexClasses, currentClassName);
    }
    return resultedDynamicObject;
  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, MetadataKey metadataKey)
      throws MetadataResolvingException, ConnectionException {

    // Mirrors getInputMetadata, differing only in passing false for output.
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);

    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    SearchService searchService = serviceFactory.searchService(soapConnection);

    String keyIdAsString =
        metadataKey.getId() + "||"
            + metadataKey.getChilds().stream().findFirst()
                .orElseThrow(() -> new MetadataResolvingException("Unable to parse class name!", FailureCode.UNKNOWN)).getId();
    // Placeholder keys from classes that failed to parse return the any type here as well.
    if (keyIdAsString.contains(exceptionMessage)) {
      return new BaseTypeBuilder(JavaTypeLoader.JAVA).anyType().build();
    }
    return getMetadata(metadataService, searchService, metadataKey, false);
  }

  @Override
  public String getCategoryName() {
    // One category name is returned for key, input and output resolution, since this single class
    // implements all three resolver interfaces.
    return "ApexRestMetadataCategory";
  }
}
