// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.runtime.exception;

public abstract class ExceptionHandler {
    public Exception enrichException(Exception e) {
        return e;
    }
}
