// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.metadata;

import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface TypeResolver {
    Class<? extends InputTypeResolver> value();
}
