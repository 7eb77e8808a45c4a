/*
 * Base for every authentication-specific bundle, gathering the session, connection, proxy, API and
 * Apex parameter groups that all of them share. Subclasses add their own credential group and
 * implement getUserName from it. Any of the shared groups may be left null, so the convenience
 * getters guard each lookup and fall back to a fixed default: null for proxy and session values, 0
 * for timeouts, an empty string for the URL, and false for the Apex flags. buildProxyDTO builds on
 * the proxy getters, so it works even when no proxy group is set.
 */
package org.mule.extension.salesforce.api.param.bundle;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.param.ApexSettingsParams;
import org.mule.extension.salesforce.api.param.ApiParams;
import org.mule.extension.salesforce.api.param.ConnectionParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.SessionParams;
import org.mule.modules.salesforce.dto.ProxyDTO;

public abstract class ParamsBundle
{

    /**
     * Each of these five groups stays null until its setter is called; the derived getters below
     * rely on that and check for null before reading.
     */
    private SessionParams sessionParams;
    private ConnectionParams connectionParams;
    private ProxySettingsParams proxySettingsParams;
    private ApiParams apiParams;
    private ApexSettingsParams apexSettingsParams;

    /**
     * @return the sessionParams
     */
    public SessionParams getSessionParams()
    {
        return sessionParams;
    }

    /**
     * @param sessionParams the sessionParams to set
     */
    public void setSessionParams(SessionParams sessionParams)
    {
        this.sessionParams = sessionParams;
    }

    /**
     * @return the connectionParams
     */
    public ConnectionParams getConnectionParams()
    {
        return connectionParams;
    }

    /**
     * @param connectionParams the connectionParams to set
     */
    public void setConnectionParams(ConnectionParams connectionParams)
    {
        this.connectionParams = connectionParams;
    }

    /**
     * @return the proxySettingsParams
     */
    public ProxySettingsParams getProxySettingsParams()
    {
        return proxySettingsParams;
    }

    /**
     * @param proxySettingsParams the proxySettingsParams to set
     */
    public void setProxySettingsParams(ProxySettingsParams proxySettingsParams)
    {
        this.proxySettingsParams = proxySettingsParams;
    }

    /**
     * Each subclass answers from its own credential group: basic and username-password bundles
     * return a username, while the token-bearer bundle returns its principal.
     */
    public abstract String getUserName();

    public String getProxyPassword()
    {
        // The inner null test returns the same value either way, so the result is simply null
        // whenever the proxy group is missing or holds no password.
        return proxySettingsParams != null && proxySettingsParams.getProxyPassword() != null ? proxySettingsParams.getProxyPassword() : null;
    }

    public String getProxyUsername()
    {
        // Null whenever there is no proxy group or it has no username set.
        return proxySettingsParams != null && proxySettingsParams.getProxyUsername() != null ? proxySettingsParams.getProxyUsername() : null;
    }

    public Integer getProxyPort()
    {
        // Returns the group's port as is, which may itself be null; without a proxy group the
        // result is null rather than a default port.
        return proxySettingsParams != null ? proxySettingsParams.getProxyPort() : null;
    }

    public String getProxyHost()
    {
        // Null when the proxy group is absent or its host is unset; buildProxyDTO copies this
        // straight into the DTO.
        return proxySettingsParams != null && proxySettingsParams.getProxyHost() != null ? proxySettingsParams.getProxyHost() : null;
    }

    public Integer getReadTimeout()
    {
        // Unlike the proxy getters, this falls back to 0 rather than null: a missing connection
        // group and a group with no read timeout both yield 0.
        return connectionParams != null && connectionParams.getReadTimeout() != null ? connectionParams.getReadTimeout().intValue() : 0;
    }

    public Integer getConnectionTimeout()
    {
        // Same rule as the read timeout: 0 when either the connection group or its connection
        // timeout is missing, otherwise the value converted with intValue.
        return connectionParams != null && connectionParams.getConnectionTimeout() != null ? connectionParams.getConnectionTimeout().intValue() : 0;
    }

    public String getUrl()
    {
        // Falls back to an empty string, not null, so callers can use the result without a null
        // check even when no URL was configured.
        return connectionParams != null && connectionParams.getUrl() != null ? connectionParams.getUrl() : "";
    }

    public String getServiceEndpoint()
    {
        // Null unless a session group is present and carries a service endpoint.
        return sessionParams != null && sessionParams.getServiceEndpoint() != null ? sessionParams.getServiceEndpoint() : null;
    }

    public String getSessionId()
    {
        // Null unless a session group is present and carries a session id.
        return sessionParams != null && sessionParams.getSessionId() != null ? sessionParams.getSessionId() : null;
    }

    /**
     * Builds a new ProxyDTO on each call from the four proxy getters; with no proxy group set,
     * host, port, username and password all end up null.
     */
    public ProxyDTO buildProxyDTO()
    {
        ProxyDTO proxyDTO = new ProxyDTO();

        proxyDTO.setHost(getProxyHost());
        proxyDTO.setPort(getProxyPort());
        proxyDTO.setUsername(getProxyUsername());
        proxyDTO.setPassword(getProxyPassword());

        return proxyDTO;
    }

    /**
     * Protected so subclasses can read it; unlike the URL getter it returns the group's value
     * unchanged, so a group without a token endpoint still gives null.
     */
    protected String getTokenEndpoint()
    {
        return connectionParams != null ? connectionParams.getTokenEndpoint() : null;
    }

    /**
     * @return the apiParams
     */
    public ApiParams getApiParams()
    {
        return apiParams;
    }

    /**
     * @param apiParams the apiParams to set
     */
    public void setApiParams(ApiParams apiParams)
    {
        this.apiParams = apiParams;
    }

    /**
     * @return the apexSettingsParams
     */
    public ApexSettingsParams getApexSettingsParams()
    {
        return apexSettingsParams;
    }

    /**
     * @param apexSettingsParams the apexSettingsParams to set
     */
    public void setApexSettingsParams(ApexSettingsParams apexSettingsParams)
    {
        this.apexSettingsParams = apexSettingsParams;
    }

    /**
     * Returns the group's own list when present; if the group or its list is missing, a new empty
     * ArrayList is returned, so the result is never null.
     */
    private List<String> getApexClassNames()
    {
        return apexSettingsParams != null && apexSettingsParams.getApexClassNames() != null
                ? apexSettingsParams.getApexClassNames()
                : new ArrayList<>();
    }

    public boolean isFetchAllApexRestMetadata()
    {
        // False when no Apex settings group is set; otherwise the group's own flag decides.
        return apexSettingsParams != null && apexSettingsParams.isFetchAllApexRestMetadata();
    }

    public boolean isFetchAllApexSoapMetadata()
    {
        // As with the REST flag, a missing Apex group makes this false.
        return apexSettingsParams != null && apexSettingsParams.isFetchAllApexSoapMetadata();
    }

}
