// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.metadata;

import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface MetadataScope {
    Class<? extends TypeKeysResolver> keysResolver() default TypeKeysResolver.class;
    Class<? extends OutputTypeResolver> outputResolver() default OutputTypeResolver.class;
}
