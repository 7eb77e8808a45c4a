package org.mule.modules.salesforce;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.message.Attributes;

/**
 * What comes with a streaming event besides its record or payload: "channel", "replayId",
 * "createdDate" and "type".
 */
public class StreamingEventInboundAttributes implements Attributes, Serializable {

  private final Map<String, Object> attributes = new HashMap<>();

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
