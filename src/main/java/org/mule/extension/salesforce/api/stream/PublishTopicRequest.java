package org.mule.extension.salesforce.api.stream;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The push topic to publish: its name, the SOQL query whose matching records raise events, and an
 * optional description.
 */
public class PublishTopicRequest {

  @Parameter
  private String topicName;
  @Parameter
  private String query;
  @Optional
  @Parameter
  private String description;

  public String getTopicName() {
    return topicName;
  }

  public void setTopicName(String topicName) {
    this.topicName = topicName;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
