// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;

/**
 * Builders keep their child builders and build them only when build() is called, so children may
 * be filled after they were attached.
 */
public interface TypeBuilder {
    MetadataType build();
}
