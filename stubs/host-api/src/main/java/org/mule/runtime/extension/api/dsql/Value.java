// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.dsql;

public final class Value<T> {
    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
