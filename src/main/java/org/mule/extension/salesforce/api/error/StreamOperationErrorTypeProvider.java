/*
 * Reports three error types: INVALID_REQUEST_DATA, UNKNOWN and CONNECTIVITY. Among these providers
 * it alone lists UNKNOWN, and it leaves out INVALID_SESSION.
 */
package org.mule.extension.salesforce.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class StreamOperationErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes()
    {
        // UNKNOWN's parent is MuleErrors.ANY, so it falls under the broadest Mule category.
        return ImmutableSet.<ErrorTypeDefinition> builder()
                                                        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
                                                        .add(SalesforceErrorType.UNKNOWN)
                                                        .add(SalesforceErrorType.CONNECTIVITY)
                                                        .build();
    }
}
