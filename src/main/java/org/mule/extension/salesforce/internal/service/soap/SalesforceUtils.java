package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.sobject.SObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.core.api.MuleContext;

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
  public static String evaluateReplayIdExpression(MuleContext muleContext, String replayId) {
    return replayId;
  }
}
