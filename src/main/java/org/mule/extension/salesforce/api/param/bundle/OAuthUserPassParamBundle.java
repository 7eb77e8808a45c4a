/*
 * Concrete bundle for the OAuth username-password flow: it stores an OAuthUserPassParams group
 * next to the inherited shared groups and takes the bundle's user name from that group's username.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.OAuthUserPassParams;

public class OAuthUserPassParamBundle extends ParamsBundle
{

    /**
     * Set through setOAuthUserPassParams and read back through getoAuthUserPassParams; the two
     * accessor names differ in the case of the letter after the prefix.
     */
    private OAuthUserPassParams oAuthUserPassParams;

    /**
     * @return the oAuthUserPassParams
     */
    public OAuthUserPassParams getoAuthUserPassParams()
    {
        return oAuthUserPassParams;
    }

    /**
     * @param oAuthUserPassParams the oAuthUserPassParams to set
     */
    public void setOAuthUserPassParams(OAuthUserPassParams oAuthUserPassParams)
    {
        this.oAuthUserPassParams = oAuthUserPassParams;
    }

    @Override
    public String getUserName()
    {
        // Unguarded dereference: the field must be set to a non-null group before this runs, or
        // NullPointerException follows.
        return this.oAuthUserPassParams.getUsername();
    }

}
