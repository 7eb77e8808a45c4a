package org.mule.extension.salesforce.internal.service.soap;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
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
   * The folder java.io.tmpdir/relativePath, made when missing.
   */
  public static URI createTempDir(String relativePath) throws IOException {
    File dir = new File(System.getProperty("java.io.tmpdir"), relativePath);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Unable to create " + dir);
    }
    return dir.toURI();
  }
}
