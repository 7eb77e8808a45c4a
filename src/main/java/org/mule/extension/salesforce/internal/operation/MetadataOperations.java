/*
 * Exposes Salesforce metadata calls as Mule operations. Each operation gets a MetadataAPIService
 * for the injected SOAPConnection from the shared ServiceFactory and makes one service call. It
 * then converts the DTO that comes back into the public API type, using a BeanMapper from the
 * shared MapperFactory. Checked service exceptions are rethrown as ModuleException tagged with a
 * SalesforceErrorType, which lets the runtime tell request, session, connectivity and asynchronous
 * failures apart. The two describe operations send headers built from the RequestHeaders group,
 * while deploy, create and update send none.
 */
package org.mule.extension.salesforce.internal.operation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.MetadataOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObject;
import org.mule.extension.salesforce.api.metadata.SaveResult;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.MetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeployMetadataRequestDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncRequestSentButNotFinished;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * This class represent an extension operation
 */
public class MetadataOperations {

  /**
   * Builds a new service object from the connection on every operation call, so this field holds
   * no state tied to any one connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  /**
   * Supplies the BeanMapper that converts between service DTOs and the public API types; each
   * operation asks it for a mapper on every call.
   */
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * Returns metadata for the named object, such as the list of fields and available actions available for the object. This
   * metadata may vary based on the object's configuration.
   *
   * @param configuration the config
   * @param connection the connection
   * @param type the sobject name
   * @return the result
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeSObject describeSobject(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                         String type,
                                         @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Turns the RequestHeaders parameter group into the header map that the service sends with the
    // describe request.
    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    try {
      // Only the object name and the headers go to the service; the result is a service-level DTO,
      // not yet the type this operation returns.
      DescribeSObjectDTO describeSObjectDTO = metadataService.describeSObject(type, headers);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Copies the DTO into the public DescribeSObject type, so callers never see service-internal
      // classes.
      return beanMapper.map(describeSObjectDTO, DescribeSObject.class);
    } catch (InvalidSObjectException e) {
      // An unknown object name and malformed request data both surface as INVALID_REQUEST_DATA;
      // only the malformed-data case below adds an error code to the message.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidRequestDataException e) {
      // Appends the service's error code to the message, so a message "m" with code "c" becomes "m
      // ErrorCode: c".
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // Send failures and response failures share the CONNECTIVITY type, so the error type alone
      // does not show which side of the exchange failed.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Retrieves a list of available objects for your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @return the result
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public DescribeGlobalResult describeGlobal(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                             @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    try {
      // Unlike describeSobject, this call takes no object name, only the headers, and returns the
      // organization-wide listing.
      DescribeGlobalResultDTO describeGlobalResultDTO = metadataService.describeGlobal(headers);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Mapping into DescribeGlobalResult keeps the service DTO out of the operation's output.
      return beanMapper.map(describeGlobalResultDTO, DescribeGlobalResult.class);
    } catch (InvalidRequestDataException e) {
      // Uses the same message format as describeSobject, with the service's error code appended
      // after " ErrorCode: ".
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Deploys same on the Salesforce instance a ZIP file representing all the items that are to be deployed.
   *
   * @param configuration the config
   * @param connection the connection
   * @param deployMetadataRequest the deploy request
   * @throws Exception
   */
  @Throws(MetadataOperationErrorTypeProvider.class)
  public void deployMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                             @Content DeployMetadataRequest deployMetadataRequest)
      throws Exception {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    try {
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Maps the public request to the service DTO inside the try block. The catches below only
      // match service exceptions, so a failure during mapping propagates unchanged.
      DeployMetadataRequestDTO deployMetadataRequestDTO =
          beanMapper.map(deployMetadataRequest, DeployMetadataRequestDTO.class);
      // Discards the service's result; the operation signals success only by returning without an
      // exception.
      metadataService.deployMetadata(deployMetadataRequestDTO);
    } catch (AsyncRequestSentButNotFinished e) {
      // A deployment that was sent but had not finished when the service returned is reported as
      // ASYNC, not as a connectivity error.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.ASYNC, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Creates metadata, such as webservices, apex class, etc.
   *
   * @param configuration the config
   * @param connection the connection
   * @param type the metadata type
   * @param objects the metadata to be created
   * @return the result
   * @throws Exception
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<SaveResult> createMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                         @MetadataKeyId String type,
                                         @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects)
      throws Exception {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    try {
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Passes the raw maps straight to the service together with CREATE; this operation type is
      // the only difference from updateMetadata, which calls the same service method with UPDATE.
      List<SaveResultDTO> resultsDTO = metadataService.createUpdateMetadata(type, objects, MetadataOperationType.CREATE);
      // Maps each SaveResultDTO to one SaveResult in the order the service returned them; an empty
      // service list yields an empty result list.
      return resultsDTO.stream().map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());
    } catch (InvalidRequestDataException e) {
      // Here InvalidRequestDataException keeps its plain message, without the ErrorCode suffix
      // that the describe operations add.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException | InvalidSessionException e) {
      // InvalidSessionException is grouped with the transport failures here and surfaces as
      // CONNECTIVITY, whereas the describe and deploy operations report it as INVALID_SESSION.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Updates the specified metadata, such as webservices, apex class, etc.
   *
   * @param configuration the config
   * @param connection the connection
   * @param type the metadata type
   * @param objects the metadata to be updated
   * @return the result
   */
  @OutputResolver(output = MetadataCategoryResolver.class)
  @Throws(MetadataOperationErrorTypeProvider.class)
  public List<SaveResult> updateMetadata(@Config MetadataConfiguration configuration, @Connection SOAPConnection connection,
                                         @MetadataKeyId String type,
                                         @DisplayName("Metadata Objects") @Content @TypeResolver(MetadataCategoryResolver.class) List<Map<String, Object>> objects) {

    MetadataAPIService metadataService = serviceFactory.metadataService(connection);
    try {
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Follows the same path as createMetadata, changing only the operation type to UPDATE.
      List<SaveResultDTO> resultsDTO = metadataService.createUpdateMetadata(type, objects, MetadataOperationType.UPDATE);
      return resultsDTO.stream().map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class))
          .collect(Collectors.toList());
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException | InvalidSessionException e) {
      // Uses the same error mapping as createMetadata, so a session failure is reported as
      // CONNECTIVITY here as well.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }

  }
}
