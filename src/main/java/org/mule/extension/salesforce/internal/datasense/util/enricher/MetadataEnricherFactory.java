/*
 * Chooses how one described field is added to the type under construction, returning a deferred
 * action, so the manager changes only when enrich runs. Callers get a factory from the input or
 * output creator.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import java.util.function.Function;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

/**
 * Picks the enricher of a field by its type. References are left to the enricher the creator
 * hands in, since the input and output shapes differ only there.
 */
public class MetadataEnricherFactory {

  private final DynamicObjectBuilderManager manager;
  /**
   * Receives each REFERENCE field and returns the enricher for it.
   */
  private final Function<FieldDTO, MetadataEnricher> referenceEnricher;

  public MetadataEnricherFactory(DynamicObjectBuilderManager manager, Function<FieldDTO, MetadataEnricher> referenceEnricher) {
    this.manager = manager;
    this.referenceEnricher = referenceEnricher;
  }

  public MetadataEnricher createMetadataEnricher(FieldDTO field) {
    // Checked before the switch, because switching on a null enum throws NullPointerException; a
    // field with no type is added as a string.
    if (field.getType() == null) {
      return () -> manager.addAsString(field);
    }
    // Example: a CURRENCY field falls through to the DOUBLE case and is added as a double.
    switch (field.getType()) {
      case PICKLIST:
      case MULTIPICKLIST:
      case COMBOBOX:
        return () -> manager.addAsEnum(field);
      case BOOLEAN:
        return () -> manager.addAsBoolean(field);
      case DOUBLE:
      case CURRENCY:
      case PERCENT:
        return () -> manager.addAsDouble(field);
      case INTEGER:
        return () -> manager.addAsInteger(field);
      case DATE:
        return () -> manager.addAsDate(field);
      case DATETIME:
        return () -> manager.addAsDateTime(field);
      case ADDRESS:
        return () -> manager.addAsAddress(field);
      case LOCATION:
        return () -> manager.addAsLocation(field);
      case ANY_TYPE:
      case COMPLEXVALUE:
        return () -> manager.addAsPojo(field);
      // The only case decided outside this class; the input and output creators pass different
      // functions here.
      case REFERENCE:
        return referenceEnricher.apply(field);
      // Every type not listed above is added as a string.
      default:
        return () -> manager.addAsString(field);
    }
  }
}
