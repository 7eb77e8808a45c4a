/*
 * Serves metadata keys and types for Salesforce Metadata API entities without using the
 * connection. Keys are drawn from the constants of the org.mule.modules.salesforce.MetadataType
 * enum. Input and output types are both produced by loading, through JavaTypeLoader, the Java
 * class of the enum constant named by the key, so both directions give the same type for a key.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.metadata.Metadata;

import java.util.HashSet;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class MetadataCategoryResolver implements InputTypeResolver<MetadataKey>, TypeKeysResolver,
OutputTypeResolver<MetadataKey>
{


  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException,
  ConnectionException
  {
    String keyId = metadataKey.getId();
    // Keeps only the text after the last dot, so "a.b.FOO" gives "FOO". An id with no dot is kept
    // whole, because lastIndexOf returns -1 and the substring starts at 0.
    String metadataTypeName = keyId.substring(keyId.lastIndexOf(".") + 1);

    return computeMetadataTypeFromPojo(metadataTypeName);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException
  {
    Set<MetadataKey> result = new HashSet<>();
    for (org.mule.modules.salesforce.MetadataType metadataEntity : org.mule.modules.salesforce.MetadataType.values())
    {
      // Only constants whose entity class is Metadata or a subclass of it become keys; the others
      // are skipped.
      if (Metadata.class.isAssignableFrom(metadataEntity.getMetadataEntityClass()))
      {
        // The display name shows both the friendly name and the constant name: a constant FOO
        // whose display name is Foo shows as "Foo (FOO)", while the key id stays FOO.
        String displayName = metadataEntity.getDisplayName() + " (" + metadataEntity.name() + ")";
        String metadataKeyId = metadataEntity.name();

        result.add(MetadataKeyBuilder.newKey(metadataKeyId)
                       .withDisplayName(displayName).build());
      }
    }
    return result;
  }

  @Override
  public String getResolverName()
  {
    return MetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException, ConnectionException
  {
    String keyId = metadataKey.getId();
    // Same id trimming as in getOutputType, so input and output resolve to the same enum constant.
    String metadataTypeName = keyId.substring(keyId.lastIndexOf(".") + 1);

    return computeMetadataTypeFromPojo(metadataTypeName);
  }

  public String getCategoryName()
  {
    return "MetadataCategory";
  }

  /**
   * Enum.valueOf throws IllegalArgumentException when no constant has exactly that name, so the
   * trimmed id must match a constant name, case included. The entity class is loaded through this
   * resolver's own class loader.
   */
  private MetadataType computeMetadataTypeFromPojo(String metadataTypeName)
  {
    JavaTypeLoader j = new JavaTypeLoader(this.getClass().getClassLoader());
    return j.load(org.mule.modules.salesforce.MetadataType.valueOf(metadataTypeName).getMetadataEntityClass());
  }


}
