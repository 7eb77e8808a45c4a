// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.metadata.resolving;

/** The members every resolver kind shares. */
public interface CategorizedResolver {
    String getCategoryName();

    default String getResolverName() {
        return getClass().getName();
    }
}
