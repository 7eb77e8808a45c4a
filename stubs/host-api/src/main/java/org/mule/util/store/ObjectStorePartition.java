// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.util.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/** In-memory store, safe for several threads. Storing on a key that holds a value fails. */
public class ObjectStorePartition implements ObjectStore<Serializable> {
    /**
     * Entries live only in this map, unlike the runtime's partition, which keeps them under a
     * partition name in a backing store it is given.
     */
    private final Map<Serializable, Serializable> entries = new ConcurrentHashMap<>();

    @Override
    public Serializable retrieve(Serializable key) throws ObjectStoreException {
        Serializable value = entries.get(key);
        if (value == null) {
            throw new ObjectStoreException("No value for key " + key);
        }
        return value;
    }

    @Override
    public void store(Serializable key, Serializable value) throws ObjectStoreException {
        if (entries.putIfAbsent(key, value) != null) {
            throw new ObjectStoreException("A value is already stored for key " + key);
        }
    }

    @Override
    public Serializable remove(Serializable key) throws ObjectStoreException {
        Serializable value = entries.remove(key);
        if (value == null) {
            throw new ObjectStoreException("No value for key " + key);
        }
        return value;
    }

    public List<Serializable> allKeys() {
        return new ArrayList<>(entries.keySet());
    }
}
