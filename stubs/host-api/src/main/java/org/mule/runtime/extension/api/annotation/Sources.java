// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation;

import org.mule.runtime.extension.api.runtime.source.Source;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Sources {
    Class<? extends Source>[] value();
}
