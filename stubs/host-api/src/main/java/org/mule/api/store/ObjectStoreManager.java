// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.api.store;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.util.store.ObjectStorePartition;

/** Keeps one in-memory store per name, whether asked for as persistent or not. */
public class ObjectStoreManager {
    private final Map<String, ObjectStorePartition> stores = new ConcurrentHashMap<>();

    public ObjectStore<Serializable> getObjectStore(String name, boolean persistent) {
        return stores.computeIfAbsent(name, key -> new ObjectStorePartition());
    }
}
