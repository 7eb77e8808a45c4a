/*
 * Reads the extension's annotations the way the host does and checks, for each operation group,
 * which error types its @Throws providers declare. It also checks that INVALID_SESSION sits under
 * the security error.
 */
package org.mule.extension.salesforce.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.error.MuleErrors;

class SalesforceExtensionTest {

  /** What the host reads: the configurations, their operation groups, and the error types each declares. */
  @Test
  void eachOperationGroupDeclaresItsErrorTypes() throws Exception {
    // The TreeMap sorts groups by simple name, so the expected string is alphabetical; each
    // LinkedHashSet keeps error types in first-seen order and drops duplicates when several
    // operations share a provider.
    Map<String, Set<Object>> declared = new TreeMap<>();
    for (Class<?> configuration : SalesforceExtension.class.getAnnotation(Configurations.class).value()) {
      Operations operations = configuration.getAnnotation(Operations.class);
      // A configuration without @Operations contributes no groups.
      for (Class<?> group : operations == null ? new Class<?>[0] : operations.value()) {
        // getMethods also returns inherited public methods such as those of Object; they carry no
        // @Throws and add nothing.
        for (Method operation : group.getMethods()) {
          Throws errors = operation.getAnnotation(Throws.class);
          // An operation without @Throws adds nothing, so a group in which no operation declares
          // errors is missing from the map.
          for (Class<? extends ErrorTypeProvider> provider : errors == null ? new Class[0] : errors.value()) {
            // Each provider is built through its no-argument constructor, as the host does it.
            declared.computeIfAbsent(group.getSimpleName(), name -> new LinkedHashSet<>())
                .addAll(provider.getDeclaredConstructor().newInstance().getErrorTypes());
          }
        }
      }
    }
    // StreamOperations is the only group that declares UNKNOWN, and ApexOperations declares
    // neither input-data type.
    assertEquals("{ApexOperations=[INVALID_SESSION, CONNECTIVITY], "
        + "BulkOperations=[INVALID_STRUCTURE_FOR_INPUT_DATA, INVALID_REQUEST_DATA, INVALID_SESSION, CONNECTIVITY], "
        + "CoreOperations=[INVALID_STRUCTURE_FOR_INPUT_DATA, INVALID_REQUEST_DATA, INVALID_SESSION, CONNECTIVITY], "
        + "MetadataOperations=[INVALID_REQUEST_DATA, INVALID_SESSION, CONNECTIVITY], "
        + "SearchOperations=[INVALID_STRUCTURE_FOR_INPUT_DATA, INVALID_REQUEST_DATA, INVALID_SESSION, CONNECTIVITY], "
        + "StreamOperations=[INVALID_REQUEST_DATA, UNKNOWN, CONNECTIVITY]}", declared.toString());
    // the host places each type under its parent
    assertEquals(Optional.of(MuleErrors.SECURITY), SalesforceErrorType.INVALID_SESSION.getParent());
  }
}
