// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.dsql;

public enum Direction {
    ASC, DESC
}
