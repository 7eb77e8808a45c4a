/*
 * Mule extension operations that invoke Apex classes of the connected Salesforce org, either as
 * SOAP methods or as REST methods. Each operation asks a ServiceFactory for an ApexAPIService
 * bound to the given connection and delegates the call to it. Failures to send the request become
 * a ModuleException typed CONNECTIVITY. The metadata resolvers named in the annotations supply the
 * selectable method keys and the input and output types.
 */
package org.mule.extension.salesforce.internal.operation;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.mule.extension.salesforce.api.error.ApexOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.ApexRestMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.ApexSoapMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.wsdl.runtime.SoapCallException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce apex operations.
 *
 */
public class ApexOperations {

  private static final Logger logger = LoggerFactory.getLogger(ApexOperations.class);
  /**
   * Reused by every call on this instance; a new ApexAPIService is requested from it on each
   * invocation.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();

  /**
   * Passes the chosen method key and the XML input stream straight to the service and returns its
   * XML response. SalesforceException and SoapCallException thrown by the service propagate
   * unchanged, as declared.
   */
  @Throws(ApexOperationErrorTypeProvider.class)
  @OutputResolver(output = ApexSoapMetadataCategoryResolver.class)
  public XMLStreamReader invokeApexSoapMethod(@Config ApexConfiguration configuration,
                                              @Connection SOAPConnection connection,
                                              @DisplayName("Apex Class Method Name") @MetadataKeyId(ApexSoapMetadataCategoryResolver.class) String methodName,
                                              @Content @TypeResolver(
                                                  ApexSoapMetadataCategoryResolver.class) XMLStreamReader input)
      throws SalesforceException, SoapCallException {

    final ApexAPIService apexService = serviceFactory.apexService(connection);
    try {
      return apexService.invokeSoapMethod(methodName, input);
    } catch (UnableToSendRequestException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Sends a map-shaped request to an Apex REST method chosen by metadata key and returns the
   * response as a map. Unlike the SOAP operation, it declares no checked exceptions because both
   * caught types are rewrapped as ModuleException.
   */
  @Throws(ApexOperationErrorTypeProvider.class)
  @OutputResolver(output = ApexRestMetadataCategoryResolver.class)
  public Map<String, Object> invokeApexRestMethod(@Config ApexConfiguration configuration,
                                                  @Connection SOAPConnection connection,
                                                  @DisplayName("Apex Class Method Name") @MetadataKeyId(ApexRestMetadataCategoryResolver.class) String methodName,
                                                  @Content @DisplayName("Request") @TypeResolver(ApexRestMetadataCategoryResolver.class) Map<String, Object> request) {

    final ApexAPIService apexService = serviceFactory.apexService(connection);
    try {
      // Logs the key as received, before unescaping.
      logger.debug("User has selected for Apex Rest invocation the following: {}", methodName);
      // XML entities in the key are decoded before it is parsed, so "&amp;" in the key becomes
      // "&".
      String unescapedRestMethodName = StringEscapeUtils.unescapeXml(methodName);
      ApexClassType apexClass = SalesforceUtils.convertApexRestMetadataKeyIdToApexClassType(unescapedRestMethodName);
      return apexService.invokeRestMethod(apexClass, request);
    } catch (UnableToSendRequestException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (SalesforceException e) {
      // Any other SalesforceException reaching here is reported as invalid input data rather than
      // a connectivity problem.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    }
  }
}
