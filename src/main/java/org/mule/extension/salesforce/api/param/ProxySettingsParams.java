package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * All optional: without a host no proxy is used. A host needs a port; the credentials are used only
 * when both are given.
 */
public class ProxySettingsParams {

    @Parameter
    @Optional
    private String proxyHost;

    /** Integer, so that an unset port stays null */
    @Parameter
    @Optional
    private Integer proxyPort;

    @Parameter
    @Optional
    private String proxyUsername;

    @Parameter
    @Optional
    private String proxyPassword;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
