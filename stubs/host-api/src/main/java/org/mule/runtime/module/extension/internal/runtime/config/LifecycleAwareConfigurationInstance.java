// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.module.extension.internal.runtime.config;

/** Holds a configuration object for the resolvers. */
public class LifecycleAwareConfigurationInstance {
    private final Object value;

    public LifecycleAwareConfigurationInstance(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
