/*
 * Reports exactly two error types, INVALID_SESSION and CONNECTIVITY, through the ErrorTypeProvider
 * contract, returned as an immutable Guava set.
 */
package org.mule.extension.salesforce.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ApexOperationErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes()
    {
        // A new immutable set is built on each call, and calling add on it throws, so callers
        // cannot widen the list.
        return ImmutableSet.<ErrorTypeDefinition> builder()
                                                        .add(SalesforceErrorType.INVALID_SESSION)
                                                        .add(SalesforceErrorType.CONNECTIVITY)
                                                        .build();
    }
}
