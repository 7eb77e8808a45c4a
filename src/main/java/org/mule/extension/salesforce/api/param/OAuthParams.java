/*
 * Carries four string settings bound as parameters, each with a plain setter and getter that only
 * assign and return. Three fields are public, so code can read or write them directly as well as
 * through the accessors. principal is private and is reachable only through setPrincipal and
 * getPrincipal.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class OAuthParams {

    /**
     * No field has an Optional marker or a default value.
     */
    @Parameter
    private String principal;

    @Parameter
    public String keyStore;

    @Parameter
    public String storePassword;

    @Parameter
    public String consumerKey;

    public void setConsumerKey(String value) {
        consumerKey = value;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setKeyStore(String value) {
            keyStore = value;
    }

    public String getKeyStore() {
            return keyStore;
    }

    public void setStorePassword(String value)
    {
            storePassword = value;
    }
    public String getStorePassword() {
            return storePassword;

    }

    public void setPrincipal(String value)
    {
        principal = value;
    }

    public String getPrincipal() {
        return principal;
            
    }
}
