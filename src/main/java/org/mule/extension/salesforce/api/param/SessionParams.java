package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * An existing session for a basic connection. With a session id no login is made; the service
 * endpoint, a partner SOAP URL (".../services/Soap/u/<version>/..."), then replaces the
 * authorization URL.
 */
public class SessionParams {

    @Parameter
    @Optional
    private String sessionId;

    @Parameter
    @Optional
    private String serviceEndpoint;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }
}
