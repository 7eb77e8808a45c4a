// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ErrorTypes {
    Class<? extends ErrorTypeDefinition> value();
}
