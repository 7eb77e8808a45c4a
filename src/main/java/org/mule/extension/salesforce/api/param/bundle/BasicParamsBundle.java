/*
 * Concrete bundle for basic username-and-password credentials: it keeps a BasicParams group beside
 * the session, connection, proxy, API and Apex groups inherited from ParamsBundle, and reports
 * that group's username as the bundle's user name.
 */
package org.mule.extension.salesforce.api.param.bundle;

import org.mule.extension.salesforce.api.param.BasicParams;

public class BasicParamsBundle extends ParamsBundle
{

    private BasicParams basicParams;

    /**
     * @return the basicParams
     */
    public BasicParams getBasicParams()
    {
        return basicParams;
    }

    /**
     * @param basicParams the basicParams to set
     */
    public void setBasicParams(BasicParams basicParams)
    {
        this.basicParams = basicParams;
    }

    @Override
    public String getUserName()
    {
        // setBasicParams must be called with a non-null value first, because this dereference has
        // no null guard, unlike the parent's getters, and would throw NullPointerException.
        return this.basicParams.getUsername();
    }

}
