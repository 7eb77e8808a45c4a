/*
 * Turns an optional RequestHeaders holder into a plain header map. The holder's own map is
 * returned when it is present, and an empty map is returned otherwise, so callers never get null.
 */
package org.mule.extension.salesforce.internal.operation.util;

import java.util.Collections;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;

public class OperationUtil
{
    public static Map<String, Object> prepareHeaders( RequestHeaders requestHeaders )
    {
        Map<String, Object> headers;
        if ( requestHeaders != null && requestHeaders.getHeaders() != null )
        {
            headers = requestHeaders.getHeaders();
        }
        else
        {
            // Collections.emptyMap is immutable, so callers must not add entries to the fallback
            // map.
            headers = Collections.emptyMap();
        }
        return headers;
    }
}
