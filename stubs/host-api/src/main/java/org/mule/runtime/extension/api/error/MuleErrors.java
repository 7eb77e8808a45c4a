// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.error;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors> {
    ANY, CONNECTIVITY, TRANSFORMATION, SECURITY
}
