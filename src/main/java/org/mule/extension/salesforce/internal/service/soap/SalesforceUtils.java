package org.mule.extension.salesforce.internal.service.soap;

import java.net.MalformedURLException;
import java.net.URL;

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
   * The replay id to subscribe from. The host's context offers no expression language, so the
   * value is used as given, e.g. "-2" or "42".
   */
  public static String evaluateReplayIdExpression(org.mule.runtime.core.api.MuleContext muleContext, String replayId) {
    return replayId;
  }
}
