// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.connectivity;

import org.mule.runtime.api.connection.ConnectionProvider;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ConnectionProviders {
    Class<? extends ConnectionProvider>[] value();
}
