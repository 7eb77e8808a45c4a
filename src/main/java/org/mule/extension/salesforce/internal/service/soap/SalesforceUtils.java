package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.sobject.SObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO;
import org.mule.extension.salesforce.internal.service.dto.search.QueryResultDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Static helpers shared by the services, operations, sources and resolvers.
 */
public class SalesforceUtils {

  /**
   * scheme://host[:port] of a URL, with no trailing slash, e.g. "https://na1.example.com" for
   * "https://na1.example.com/services/Soap/u/39.0/00D...".
   */
  public static String computeBaseUrl(String url) throws SalesforceException {
    try {
      URL parsed = new URL(url);
      return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    } catch (MalformedURLException | NullPointerException e) {
      throw new SalesforceException("Unable to compute the base URL of " + url, e);
    }
  }

  /**
   * One SObject per map, as {@link #toSObject} makes it.
   */
  public static SObject[] toSObjectList(String type, List<Map<String, Object>> data, boolean clearNullFields)
      throws SalesforceException {
    SObject[] sObjects = new SObject[data.size()];
    for (int i = 0; i < sObjects.length; i++) {
      sObjects[i] = toSObject(type, data.get(i), clearNullFields);
    }
    return sObjects;
  }

  /**
   * An SObject of the type with a field per entry. A null value is cleared when clearNullFields is
   * true and skipped otherwise; "fieldsToNull" lists fields to clear; a nested map names its own
   * "type" and becomes a related SObject.
   */
  public static SObject toSObject(String type, Map<String, Object> data, boolean clearNullFields) throws SalesforceException {
    SObject sObject = new SObject(type);
    List<String> fieldsToNull = new ArrayList<>();
    for (Map.Entry<String, Object> entry : data.entrySet()) {
      Object value = entry.getValue();
      if (entry.getKey().equals("type")) {
        continue;
      } else if (entry.getKey().equals("fieldsToNull") && value instanceof List) {
        for (Object field : (List<?>) value) {
          fieldsToNull.add(String.valueOf(field));
        }
      } else if (value == null) {
        if (clearNullFields) {
          fieldsToNull.add(entry.getKey());
        }
      } else if (value instanceof Map) {
        Object nestedType = ((Map<?, ?>) value).get("type");
        if (!(nestedType instanceof String)) {
          throw new SalesforceException("The related record " + entry.getKey() + " names no type.");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> nested = (Map<String, Object>) value;
        sObject.setField(entry.getKey(), toSObject((String) nestedType, nested, clearNullFields));
      } else {
        sObject.setField(entry.getKey(), value);
      }
    }
    if (!fieldsToNull.isEmpty()) {
      sObject.setFieldsToNull(fieldsToNull.toArray(new String[0]));
    }
    return sObject;
  }

  /**
   * The folder java.io.tmpdir/relativePath, made when missing.
   */
  public static URI createTempDir(String relativePath) throws IOException {
    File dir = new File(System.getProperty("java.io.tmpdir"), relativePath);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Unable to create " + dir);
    }
    return dir.toURI();
  }

  /**
   * The replay id to subscribe from. The host's context offers no expression language, so the
   * value is used as given, e.g. "-2" or "42".
   */
  public static String evaluateReplayIdExpression(org.mule.runtime.core.api.MuleContext muleContext, String replayId) {
    return replayId;
  }

  /**
   * The Apex primitive types, by the name Apex source gives them (case matters), with their Java type.
   */
  public static final Map<String, String> apexPrimitives = new HashMap<>();

  static {
    for (String pair : ("Blob byte[],Boolean Boolean,Date java.util.Date,Datetime java.util.Date,Decimal java.math.BigDecimal,"
        + "Double Double,Id String,ID String,Integer Integer,Long Long,Object Object,String String,Time java.util.Date").split(",")) {
      apexPrimitives.put(pair.split(" ")[0], pair.split(" ")[1]);
    }
  }

  /**
   * The Apex REST method of a key id "method^urlMapping^HttpXxx^outputType^inputs" (the inputs joined
   * by ", " and left out when there are none), or of "class||" and that id.
   */
  public static ApexClassType convertApexRestMetadataKeyIdToApexClassType(String keyId) throws SalesforceException {
    String[] parts = keyId.substring(keyId.contains("||") ? keyId.lastIndexOf("||") + 2 : 0).split("\\^");
    if (parts.length < 4 || !parts[2].matches("(?i)Http(Get|Post|Put|Patch|Delete)")) {
      throw new SalesforceException("Unable to read the Apex REST method of " + keyId);
    }
    ApexClassType apexClass = new ApexClassType();
    apexClass.setMethodNames(Collections.singletonList(parts[0]));
    apexClass.setUrlMapping(parts[1]);
    apexClass.setHttpMethod(parts[2]);
    apexClass.setOutputType(parts[3]);
    apexClass.setInputParameters(parts.length > 4 ? Arrays.asList(parts[4].split(", ")) : Collections.emptyList());
    return apexClass;
  }

  /**
   * The Name and Body of every Apex class when fetchAll, else of the named ones (none queried when
   * no name is given).
   */
  public static List<Map<String, Object>> getApexClassesData(SearchService searchService, List<String> names, boolean fetchAll) {
    List<Map<String, Object>> data = new ArrayList<>();
    if (!fetchAll && (names == null || names.isEmpty())) {
      return data;
    }
    String soql = "SELECT Name, Body FROM ApexClass";
    if (!fetchAll) {
      // the query API takes no bound values, so each name is a quoted, escaped literal
      soql += names.stream().map(name -> "'" + name.replace("\\", "\\\\").replace("'", "\\'") + "'")
          .collect(Collectors.joining(", ", " WHERE Name IN (", ")"));
    }
    QueryResultDTO result = searchService.query(soql, Collections.emptyMap());
    data.addAll(result.getRecords());
    while (!result.isDone()) {
      result = searchService.queryMore(result.getQueryLocator(), Collections.emptyMap());
      data.addAll(result.getRecords());
    }
    return data;
  }

  /**
   * The label of each sObject type, by name.
   */
  public static Map<String, String> getMapOfSObjectTypes(MetadataAPIService metadataService) {
    Map<String, String> types = new HashMap<>();
    for (DescribeGlobalSObjectResultDTO sObject : metadataService.describeGlobal(Collections.emptyMap()).getSobjects()) {
      types.put(sObject.getName(), sObject.getLabel());
    }
    return types;
  }
}
