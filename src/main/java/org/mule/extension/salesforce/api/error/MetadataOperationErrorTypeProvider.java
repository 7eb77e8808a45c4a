/*
 * Reports three error types through the ErrorTypeProvider contract. Unlike the Bulk, Core and
 * Search providers, it leaves out INVALID_STRUCTURE_FOR_INPUT_DATA.
 */
package org.mule.extension.salesforce.api.error;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class MetadataOperationErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes()
    {
        // The entries keep this insertion order in the returned ImmutableSet, and a new set is
        // built on every call.
        return ImmutableSet.<ErrorTypeDefinition> builder()
                                                        .add(SalesforceErrorType.INVALID_REQUEST_DATA)
                                                        .add(SalesforceErrorType.INVALID_SESSION)
                                                        .add(SalesforceErrorType.CONNECTIVITY)
                                                        .build();
    }
}
