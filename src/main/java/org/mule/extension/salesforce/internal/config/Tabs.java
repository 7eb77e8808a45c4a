/*
 * String constants naming four tabs; each value is its constant's name in title case.
 */
package org.mule.extension.salesforce.internal.config;

public class Tabs {

  public static final String APEX = "Apex";
  public static final String PROXY = "Proxy";
  public static final String CONNECTION = "Connection";
  public static final String ADVANCED = "Advanced";
}
