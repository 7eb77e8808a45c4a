// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata.resolving;

public enum FailureCode {
    UNKNOWN
}
