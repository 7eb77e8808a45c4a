/*
 * Concrete bundle for the OAuth token-bearer flow: it adds an OAuthParams group to the inherited
 * shared groups and uses that group's principal, not a username field, as the bundle's user name.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.OAuthParams;

public class OAuthTokenBearerParamBundle extends ParamsBundle
{

    private OAuthParams oauthParams;

    /**
     * @return the oauthParams
     */
    public OAuthParams getOauthParams()
    {
        return oauthParams;
    }

    /**
     * @param oauthParams the oauthParams to set
     */
    public void setOauthParams(OAuthParams oauthParams)
    {
        this.oauthParams = oauthParams;
    }

    @Override
    public String getUserName()
    {
        // Requires setOauthParams to have been given a non-null value first; otherwise this call
        // throws NullPointerException.
        return this.oauthParams.getPrincipal();
    }

}
