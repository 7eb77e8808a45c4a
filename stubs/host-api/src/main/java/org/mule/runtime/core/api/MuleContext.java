// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.core.api;

import org.mule.api.store.ObjectStoreManager;

public interface MuleContext {
    ObjectStoreManager getObjectStoreManager();
}
