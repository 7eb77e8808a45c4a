package org.mule.modules.salesforce.dto;

/**
 * The proxy settings of a connection, as the validators see them; all null when no proxy is set.
 */
public class ProxyDTO {

  private String host;
  private Integer port;
  private String username;
  private String password;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
