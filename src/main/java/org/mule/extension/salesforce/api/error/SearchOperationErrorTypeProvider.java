/*
 * Reports four error types, the two input-data errors plus INVALID_SESSION and CONNECTIVITY, as a
 * new immutable set each time the ErrorTypeProvider contract asks.
 */
package org.mule.extension.salesforce.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class SearchOperationErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes()
    {
        // The set has the same four constants, in the same order, as the Bulk and Core providers.
        return ImmutableSet.<ErrorTypeDefinition> builder()
                                                        .add(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA)
                                                        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
                                                        .add(SalesforceErrorType.INVALID_SESSION)
                                                        .add(SalesforceErrorType.CONNECTIVITY)
                                                        .build();
    }
}
