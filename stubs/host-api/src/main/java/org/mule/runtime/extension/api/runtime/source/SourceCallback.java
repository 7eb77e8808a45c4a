// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.extension.api.runtime.operation.Result;

public interface SourceCallback<T, A> {
    void handle(Result<T, A> result);
    void onSourceException(Throwable exception);
}
