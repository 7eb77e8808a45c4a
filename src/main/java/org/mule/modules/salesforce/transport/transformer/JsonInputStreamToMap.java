package org.mule.modules.salesforce.transport.transformer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a JSON object from a stream into a map.
 */
public class JsonInputStreamToMap {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @SuppressWarnings("unchecked")
  public Map<String, Object> transform(InputStream in) throws IOException {
    return MAPPER.readValue(in, Map.class);
  }
}
