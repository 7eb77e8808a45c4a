// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStore<T extends Serializable> {
    /** Throws when the key holds no value. */
    T retrieve(Serializable key) throws ObjectStoreException;
    void store(Serializable key, T value) throws ObjectStoreException;
    T remove(Serializable key) throws ObjectStoreException;
}
