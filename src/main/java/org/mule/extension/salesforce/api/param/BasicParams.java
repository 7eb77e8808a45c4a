package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Username and password of a basic connection. The security token, when given, is appended to the
 * password.
 */
public class BasicParams {

    /** The username used to initialize the session */
    @Parameter
    private String username;

    /** The password used to authenticate the user */
    @Parameter
    private String password;

    /** The user's security token */
    @Parameter
    @Optional
    private String securityToken;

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
