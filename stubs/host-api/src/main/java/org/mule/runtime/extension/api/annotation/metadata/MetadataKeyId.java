// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.metadata;

import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface MetadataKeyId {
    Class<? extends TypeKeysResolver> value() default TypeKeysResolver.class;
}
