package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * The connected app and the user of an OAuth username-password connection. The security token,
 * when given, is appended to the password.
 */
public class OAuthUserPassParams {

    /** The consumer key of the connected app */
    @Parameter
    private String consumerKey;

    /** The consumer secret of the connected app */
    @Parameter
    private String consumerSecret;

    @Parameter
    private String username;

    @Parameter
    private String password;

    @Parameter
    @Optional
    private String securityToken;

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }
}
