/*
 * Lists the Salesforce objects reachable through the SOAP connection as metadata keys for bulk
 * operations, using a describe-global call made with an empty option map. Each object returned
 * becomes one key: its id is the object's API name and its display name is the object's label.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class BulkOperationsMetadataCategoryResolver implements TypeKeysResolver {

  /**
   * Builds the metadata service for the connection taken from each call's context.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
    DescribeGlobalResultDTO describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap());

    List<DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO> sobjects = describeGlobalResult.getSobjects();
    // Starts as the immutable empty set, so a response with no sobjects list yields no keys
    // instead of a NullPointerException.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if (sobjects != null) {
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName()).withDisplayName(sobject.getLabel()).build())
          .collect(Collectors.toSet());
    }
    return metadataKeys;

  }

  /**
   * Plain label for this key category; nothing in this class calls it.
   */
  public String getCategoryName(){
    return "BulkOperationsMetadataCategory";
  }


}
