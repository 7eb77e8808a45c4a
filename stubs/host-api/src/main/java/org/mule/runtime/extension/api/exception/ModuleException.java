// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ModuleException extends RuntimeException {
    private final ErrorTypeDefinition<?> type;

    /** The type may be null when the failure maps to no known error type. */
    public ModuleException(String message, ErrorTypeDefinition<?> type, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public ErrorTypeDefinition<?> getType() {
        return type;
    }
}
