/*
 * Resolves keys and types for Salesforce sObjects and also serves them as query entities. Keys
 * come from a describe-global call, one per object, with its API name as id and its label as
 * display name. Input and output types for a key are built the same way except for the enricher
 * factory creator. An object type builder with the key id is wrapped in a
 * DynamicObjectBuilderManager, an SObjectMetadataAgregator computes the metadata using the
 * metadata service and the enricher factory, and the manager then yields the finished type. Each
 * call builds its own services and builders, so calls share nothing but the service factory.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.datasense.util.SObjectFieldFinder;
import org.mule.extension.salesforce.internal.datasense.util.SObjectMetadataAgregator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.InputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.datasense.util.enricher.OutputMetadataEnricherFactoryCreator;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.QueryEntityResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class SObjectMetadataCategoryResolver implements InputTypeResolver<MetadataKey>, TypeKeysResolver,
    OutputTypeResolver<MetadataKey>, QueryEntityResolver {

        /**
         * Source of the metadata service, built on each call from the connection in that call's
         * context.
         */
        private ServiceFactory serviceFactory = new ServiceFactory();

        @Override
        public String getCategoryName() {
            return "SObjectMetadataCategory";
        }

        @Override
        public Set<MetadataKey> getEntityKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
            // The entity list for queries is exactly the key set from getKeys.
            return getKeys(metadataContext);
        }

        @Override
        public MetadataType getEntityMetadata(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
            // A query entity's type is its input type. The plain string is wrapped in a key with
            // that id and no display name or children.
            return getInputMetadata(metadataContext, MetadataKeyBuilder.newKey(metadataKey).build());
        }

        @Override
        public MetadataType getOutputType(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException, ConnectionException {

            SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
            MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

            BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
            // The object type takes the key id, so key Account yields an object type with id
            // Account. The field finder looks fields up through the same metadata service.
            DynamicObjectBuilderManager currentDynamicObjectBuilderManager = new DynamicObjectBuilderManager(new SObjectFieldFinder(
              metadataService),
              typeBuilder.objectType().id(metadataKey.getId()));

            OutputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator = new OutputMetadataEnricherFactoryCreator(metadataService);
            // The output creator is used here; it receives the same manager, the object name and
            // 0.
            MetadataEnricherFactory currentMetadataEnricherFactory = outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(
              currentDynamicObjectBuilderManager, metadataKey.getId(), 0);

            // The same manager is handed to both the enricher factory and the aggregator, and it
            // is read only after computeMetadata has returned.
            SObjectMetadataAgregator sObjectMetadataAgregator = new SObjectMetadataAgregator(currentMetadataEnricherFactory,
              metadataKey.getId(),
              currentDynamicObjectBuilderManager,
              metadataService);

            try {
                sObjectMetadataAgregator.computeMetadata();
            } catch (Exception e) {
                // Any exception from computing, checked or unchecked, is rethrown as a
                // MetadataResolvingException that names the key id and keeps the original as its
                // cause.
                throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey.getId(), FailureCode.UNKNOWN, e);
            }

            return currentDynamicObjectBuilderManager.getMetadata();

        }

        @Override
        public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
            SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
            MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);
            DescribeGlobalResultDTO describeGlobalResult = metadataService.describeGlobal(Collections.emptyMap());

            List<DescribeGlobalResultDTO.DescribeGlobalSObjectResultDTO> sobjects = describeGlobalResult.getSobjects();
            // Starts as the immutable empty set, so a describe result without an sobjects list
            // gives no keys rather than a NullPointerException.
            Set<MetadataKey> metadataKeys = Collections.emptySet();
            if (sobjects != null) {
                metadataKeys = sobjects.stream()
                          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName()).withDisplayName(sobject.getLabel()).build())
                          .collect(Collectors.toSet());
            }
            return metadataKeys;
        }

        @Override
        public String getResolverName() {
            return SObjectMetadataCategoryResolver.class.getName();
        }

        @Override
        public MetadataType getInputMetadata(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException, ConnectionException {
            SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
            MetadataAPIService metadataService = serviceFactory.metadataService(soapConnection);

            BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
            DynamicObjectBuilderManager currentDynamicObjectBuilderManager = new DynamicObjectBuilderManager(new SObjectFieldFinder(
              metadataService),
              typeBuilder.objectType().id(metadataKey.getId()));

            // Only the enricher factory creator differs from getOutputType; this one is the input
            // creator.
            InputMetadataEnricherFactoryCreator outputMetadataEnricherFactoryCreator = new InputMetadataEnricherFactoryCreator(metadataService);
            MetadataEnricherFactory currentMetadataEnricherFactory = outputMetadataEnricherFactoryCreator.createMetadataEnricherFactory(
              currentDynamicObjectBuilderManager, metadataKey.getId(), 0);

            SObjectMetadataAgregator sObjectMetadataAgregator = new SObjectMetadataAgregator(currentMetadataEnricherFactory,
              metadataKey.getId(),
              currentDynamicObjectBuilderManager,
              metadataService);

            try {
                // Must finish before getMetadata below, which returns what the manager holds. A
                // failure here ends resolution with a MetadataResolvingException.
                sObjectMetadataAgregator.computeMetadata();
            } catch (Exception e) {
                throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey.getId(), FailureCode.UNKNOWN, e);
            }

            return currentDynamicObjectBuilderManager.getMetadata();
        }

    }
