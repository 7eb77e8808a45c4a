// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.runtime.streaming;

import java.util.List;

public interface PagingProvider<C, T> {
    /** The next page; an empty list means there are no more pages. */
    List<T> getPage(C connection);
    void close(C connection);
}
