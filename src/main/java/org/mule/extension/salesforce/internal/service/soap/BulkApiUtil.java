/*
 * Prepares Bulk API inputs: it serializes record lists, given as maps of field name to value, into
 * an in-memory JSON or CSV stream for upload, and builds the JobInfo that describes a bulk job
 * from the connector's own enums. The second createJobInfo overload unpacks an optional
 * CreateJobRequest and delegates to the first, which copies only the non-null settings.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.async.JobInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.bulk.ConcurrencyMode;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkApiUtil {

  private static final Logger logger = LoggerFactory.getLogger(BulkApiUtil.class);

  public static InputStream createJsonFromMap(List<Map<String, Object>> objects) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Jackson writes the list as a JSON array with one object per map; the whole payload is held
    // in memory before being wrapped in a stream.
    objectMapper.writeValue(byteArrayOutputStream, objects);
    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
  }


  /**
   * The list must hold at least one map, since the header row comes from the first map's keys;
   * rows line up with that header only when every map yields the same keys in the same order.
   */
  public static InputStream createCsvFromMap(@NotNull final List<Map<String, Object>> objects)
      throws UnsupportedEncodingException {

    StringBuilder result = new StringBuilder();

    // headers
    for (String key : objects.get(0).keySet()) {
      result = result.append(key).append(",");
      }
    // Replaces the trailing comma with a line break, e.g. headers Id and Name give Id,Name
    // followed by a newline.
    result.setCharAt(result.length() - 1, '\n');

    for (Map<String, Object> currMap : objects) {
      for (String key : currMap.keySet()) {
        // Each value is quoted, its quotes doubled; a null value is written as the text null.
        result = result.append('"').append(String.valueOf(currMap.get(key)).replace("\"", "\"\"")).append("\",");
      }
      // Same trailing-comma swap for each row, e.g. values 1 and a"b give "1","a""b" followed by a
      // newline.
      result.setCharAt(result.length() - 1, '\n');
    }

    return new ByteArrayInputStream(result.toString().getBytes("UTF-8"));
  }


  /**
   * Builds a JobInfo from the given job settings, leaving unset those that are null.
   */
  public static JobInfo createJobInfo(OperationEnum operation,
                                      String type,
                                      String externalIdFieldName,
                                      ContentType contentType,
                                      ConcurrencyMode concurrencyMode) {

    JobInfo jobInfo = new JobInfo();
    jobInfo.setObject(type);

    if (operation != null) {
      // Each connector enum is mapped to the Salesforce enum constant of the same name; valueOf
      // throws IllegalArgumentException if a name has no counterpart.
      jobInfo.setOperation(com.sforce.async.OperationEnum.valueOf(operation.name()));
    }

    if (externalIdFieldName != null) {
      jobInfo.setExternalIdFieldName(externalIdFieldName);
    }

    if (contentType != null) {
      jobInfo.setContentType(com.sforce.async.ContentType.valueOf(contentType.name()));
    }

    if (concurrencyMode != null) {
      jobInfo.setConcurrencyMode(com.sforce.async.ConcurrencyMode.valueOf(concurrencyMode.name()));
    }

    return jobInfo;
  }

  public static JobInfo createJobInfo(OperationEnum operation, String type, CreateJobRequest createJobRequest) {
    if (createJobRequest != null) {
      return createJobInfo(operation,
                           type,
                           createJobRequest.getExternalIdFieldName(),
                           createJobRequest.getContentType(),
                           createJobRequest.getConcurrencyMode());
    } else {
      return createJobInfo(operation, type, null, null, null);
    }
  }


}
