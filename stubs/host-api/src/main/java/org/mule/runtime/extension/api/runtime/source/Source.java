// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.exception.MuleException;

public abstract class Source<T, A> {
    public abstract void onStart(SourceCallback<T, A> sourceCallback) throws MuleException;

    public abstract void onStop();
}
