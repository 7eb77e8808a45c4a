/*
 * Resolves DataSense metadata for Apex SOAP operations from the WSDLs of the Apex classes listed
 * in the Apex configuration. Every method takes the SOAP connection and the Apex configuration out
 * of the metadata context, builds an Apex service from the connection, downloads the WSDL URLs for
 * the configured class names and parses them with WsdlDatasenseParser. Keys come from the parser's
 * composed keys, turned into parent/child pairs. Input and output resolution both return a generic
 * any type once the WSDLs parse. Nothing is kept between calls except the service factory.
 */
package org.mule.extension.salesforce.internal.datasense;

import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.modules.wsdl.datasense.WsdlDatasenseException;
import org.mule.modules.wsdl.datasense.WsdlDatasenseParser;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class ApexSoapMetadataCategoryResolver implements InputTypeResolver<MetadataKey>, TypeKeysResolver,
    OutputTypeResolver<MetadataKey>
{

  /**
   * Shared by every method of this resolver; each call asks it for an Apex service for the
   * connection taken from that call's context.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException{
    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    // The WSDLs are fetched again on every call, so each key or type request repeats the download
    // for all configured class names.
    List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      // The parser is labelled with the name from getCategoryName. A parse failure is rethrown as
      // a MetadataResolvingException with FailureCode.UNKNOWN.
      wsdlMetadata.addMetadata(apexWSDLUrls, getCategoryName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
    // Composed keys have the form "<level1>||<level2>"; only two-level keys are exposed
    return wsdlMetadata.getMetaDataKeys().stream().map(composedMetaDataKey -> {
      // The pipes are escaped because split takes a regex, in which a bare | means alternation.
      // For example "Account||upsert" splits into two parts and becomes key Account with the
      // single child upsert. "Account" or "A||B||C" split into one or three parts, map to null and
      // are dropped by the nonNull filter.
      String[] levelIds = composedMetaDataKey.getId().split("\\|\\|");
      MetadataKey metadataKey = null;
      if (levelIds.length == 2) {
        metadataKey = MetadataKeyBuilder.newKey(levelIds[0]).withDisplayName(levelIds[0])
            .withChild(MetadataKeyBuilder.newKey(levelIds[1]).withDisplayName(levelIds[1]))
            .build();
      }
      return metadataKey;
    }).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    return ApexSoapMetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException, ConnectionException {

    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      // Here the parser is labelled with the resolver's simple class name, not getCategoryName.
      // Parsing still runs, so WSDLs that cannot be parsed surface as a
      // MetadataResolvingException.
      wsdlMetadata.addMetadata(apexWSDLUrls, this.getClass().getSimpleName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
    // The result is the same any type whatever metadataKey is passed.
    return new BaseTypeBuilder(JavaTypeLoader.JAVA).anyType().build();

  }

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, MetadataKey metadataKey) throws MetadataResolvingException, ConnectionException {

    SOAPConnection soapConnection = MetadataUtil.extractConnection(metadataContext);
    ApexConfiguration apexConfiguration = MetadataUtil.extractApexConfiguration(metadataContext);

    ApexAPIService apexAPIService = serviceFactory.apexService(soapConnection);
    List<URL> apexWSDLUrls = apexAPIService.downloadWSDLFiles(apexConfiguration.getApexParameters().getApexClassNames());

    WsdlDatasenseParser wsdlMetadata = new WsdlDatasenseParser();
    try {
      wsdlMetadata.addMetadata(apexWSDLUrls, this.getClass().getSimpleName(), null);
    } catch (WsdlDatasenseException e) {
      throw new MetadataResolvingException("Unable to parse WSDL files.", FailureCode.UNKNOWN, e);
    }
    // As for input, the type is an any type for every key, returned only after the WSDLs have been
    // downloaded and parsed.
    return new BaseTypeBuilder(JavaTypeLoader.JAVA).anyType().build();
  }

  /**
   * Category label that getKeys also passes to the WSDL parser.
   */
  public String getCategoryName(){
    return "ApexSoapMetadataCategory";
  }

}
