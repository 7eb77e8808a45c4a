package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Connection settings. Timeouts default to 0, and the token and SOAP authorization URLs default to
 * the login.salesforce.com endpoints. clearNullFields defaults to false.
 */
public class ConnectionParams {

   /**
    * Waiting time for any response to come back*/
   @Parameter
   @Optional(defaultValue="0")
   private Integer readTimeout;

   /** The amount of time to wait for the connection to be established to Salesforce*/
   @Parameter
   @Optional(defaultValue="0")
   private Integer connectionTimeout;

   /** By default, login.salesforce.com will be used but we include this field so that
    * users can specify https://test.salesforce.com to connect to the sandbox instances
    * or any other custom URL where their Token Endpoint resides. */
   @Parameter
   @Optional(defaultValue="https://login.salesforce.com/services/oauth2/token")
   private String tokenEndpoint;

   /**
    * The SOAP endpoint URL used for authorization*/
   @Parameter
   @Optional(defaultValue = "https://login.salesforce.com/services/Soap/u/39.0")
   @DisplayName("Authorization URL")
   public String url;

   /** Whether fields with null values are cleared */
   @Parameter
   @Optional(defaultValue="false")
   @DisplayName(value="Clear Null Fields")
   private boolean clearNullFields;
   
   private String sessionId;
   private String serviceEndpoint;

   /**
    * Integer rather than int, so a value set through the setter can be null even though the
    * parameter default is 0.
    */
   public Integer getReadTimeout() {
       return readTimeout;
   }

   public void setReadTimeout(Integer readTimeout) {
       this.readTimeout = readTimeout;
   }

   public Integer getConnectionTimeout() {
       return connectionTimeout;
   }

   public void setConnectionTimeout(Integer connectionTimeout) {
       this.connectionTimeout = connectionTimeout;
   }

   public String getTokenEndpoint() {
       return tokenEndpoint;
   }

   public void setTokenEndpoint(String tokenEndpoint) {
       this.tokenEndpoint = tokenEndpoint;
   }

   /**
    * url is public, so it can also be changed directly without this setter. The default points at
    * login.salesforce.com, not a sandbox.
    */
   public String getUrl() {
       return url;
   }

   public void setUrl(String url) {
       this.url = url;
   }
   
   public void setSessionId(String sessionId)
   {
      this.sessionId = sessionId;
   }
   
   public String getSessionId()
   {
      return sessionId;
   }
   
   public void setServiceEndpoint(String serviceEndpoint)
   {
      this.serviceEndpoint = serviceEndpoint;
   }
   
   public String getServiceEndpoint()
   {
      return serviceEndpoint;
   }

   public boolean isClearNullFields() {
       return clearNullFields;
   }

   public void setClearNullFields(boolean clearNullFields) {
       this.clearNullFields = clearNullFields;
   }
}
