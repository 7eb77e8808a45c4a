package org.mule.extension.salesforce.internal.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Holds configuration options exposed as Mule SDK parameters. Optional fields with no declared
 * default stay null when not configured, while useDefaultRule and allowFieldTruncationSupport
 * default to false and batchSobjectMaxDepth to 5.
 */
public class AbstractConfiguration {

  /**
   * The Client identifier
   */
  @Parameter
  @Optional
  private String clientId;

  /**
   * The identifier of the assignment rule to use.
   */
  @org.mule.runtime.extension.api.annotation.param.Parameter
  @Optional
  private String assignmentRuleId;

  /**
   * Whether the default assignment rule is used. Defaults to false.
   */
  @Parameter
  @Optional(defaultValue="false")
  private Boolean useDefaultRule;

  /**
   * Specifies if truncating field values is allowed. Defaults to false.
   */
  @Parameter
  @Optional(defaultValue="false")
  private Boolean allowFieldTruncationSupport;

  /**
   * The maximum depth that an embedded SObject-type field can be extended.
   * By default, the value is five.
   */
  @org.mule.runtime.extension.api.annotation.param.Parameter
  @org.mule.runtime.extension.api.annotation.param.Optional(defaultValue = "5")
  private Integer batchSobjectMaxDepth;

}
