// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.error;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Throws {
    Class<? extends ErrorTypeProvider>[] value();
}
