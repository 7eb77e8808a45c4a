// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.extension.api.annotation.param.display;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Placement {
    int order() default 0;
}
