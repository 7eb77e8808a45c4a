package org.mule.extension.salesforce.internal.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.core.DeleteResult;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.error.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.param.ConnectionParams;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.modules.salesforce.groups.InformationGroupWithId;
import org.mule.modules.salesforce.groups.InformationParameters;
import org.mule.modules.salesforce.groups.MergeSObjectFieldMappingParameters;
import org.mule.modules.salesforce.groups.SObjectFieldMappingParameters;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * This class represent an extension operation
 */
public class CoreOperations {

  /**
   * Both factories are shared by every operation in this class. Each call gets a service for its
   * own connection.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * Adds one or more new records to your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param records the records to create
   * @return one result per record, in order
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> create(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") InformationParameters information,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapAll(serviceFactory.coreService(connection).create(information.getType(), records, headers),
                             SaveResult.class));
  }

  /**
   * Adds one new record to your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param fieldMappings the record to create
   * @return the result
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult createSingle(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") InformationParameters information,
                                 @ParameterGroup(name = "Field Mappings") SObjectFieldMappingParameters fieldMappings,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapperFactory.dozerBased().map(
        serviceFactory.coreService(connection).createSingle(information.getType(), fieldMappings.getObject(), headers),
        SaveResult.class));
  }

  /**
   * Updates one or more existing records in your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param records the records to update, each with its Id
   * @return one result per record, in order
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<SaveResult> update(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") InformationParameters information,
                                 @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapAll(serviceFactory.coreService(connection).update(information.getType(), records, headers),
                             SaveResult.class));
  }

  /**
   * Updates one existing record in your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param fieldMappings the record to update, with its Id
   * @return the result
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public SaveResult updateSingle(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") InformationParameters information,
                                 @ParameterGroup(name = "Field Mappings") SObjectFieldMappingParameters fieldMappings,
                                 @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapperFactory.dozerBased().map(
        serviceFactory.coreService(connection).updateSingle(information.getType(), fieldMappings.getObject(), headers),
        SaveResult.class));
  }

  /**
   * Creates new records and updates existing records, matched on the external id field.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type and the external id field
   * @param records the records to upsert
   * @return one result per record, in order, telling whether it was created
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<UpsertResult> upsert(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                   @ParameterGroup(name = "Information") InformationGroupWithId information,
                                   @Content @TypeResolver(SObjectMetadataCategoryResolver.class) List<Map<String, Object>> records,
                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapAll(serviceFactory.coreService(connection)
        .upsert(information.getType(), information.getExternalIdFieldName(), records, headers), UpsertResult.class));
  }

  /**
   * Merges up to three records of the same type into the master record.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param masterRecord the record to keep
   * @param recordToMergeIds the ids of the records merged into it
   * @return the result
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public MergeResult merge(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                           @ParameterGroup(name = "Information") InformationParameters information,
                           @ParameterGroup(name = "Master Record") MergeSObjectFieldMappingParameters masterRecord,
                           List<String> recordToMergeIds,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapperFactory.dozerBased().map(
        serviceFactory.coreService(connection).merge(information.getType(), recordToMergeIds, masterRecord.getObject(), headers),
        MergeResult.class));
  }

  /**
   * Deletes one or more records from your organization's data.
   *
   * @param configuration the config
   * @param connection the connection
   * @param recordIds the ids of the records to delete
   * @return one result per id, in order
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<DeleteResult> delete(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                   @Content List<String> recordIds,
                                   @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> mapAll(serviceFactory.coreService(connection).delete(recordIds, headers), DeleteResult.class));
  }

  /**
   * Retrieves records of one type by id, with the given fields.
   *
   * @param configuration the config
   * @param connection the connection
   * @param information the sObject type
   * @param ids the ids of the records
   * @param fields the fields to read
   * @return one map per record found
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws(CoreOperationErrorTypeProvider.class)
  public List<Map<String, Object>> retrieve(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                            @ParameterGroup(name = "Information") InformationParameters information,
                                            List<String> ids, List<String> fields,
                                            @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> serviceFactory.coreService(connection).retrieve(information.getType(), ids, fields, headers));
  }

  /**
   * Converts a lead into an account and a contact, and optionally an opportunity.
   *
   * @param configuration the config
   * @param connection the connection
   * @param leadConvertRequest the lead and what it becomes
   * @return the ids of what the lead became
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public LeadConvertResult convertLead(@Config CoreConfiguration configuration, @Connection SOAPConnection connection,
                                       @ParameterGroup(name = "Lead Convert Request") LeadConvertRequest leadConvertRequest,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    Map<String, Object> headers = prepareHeaders(connection, requestHeaders);
    return call(() -> serviceFactory.coreService(connection).convertLead(leadConvertRequest, headers));
  }

  /**
   * The call's headers, with the connection's "Clear Null Fields" setting as "clearNullFields" when
   * the call does not set it.
   */
  private Map<String, Object> prepareHeaders(SOAPConnection connection, RequestHeaders requestHeaders) {
    Map<String, Object> headers = new HashMap<>(OperationUtil.prepareHeaders(requestHeaders));
    ConnectionParams connectionParams = connection.getParamsBundle().getConnectionParams();
    if (connectionParams != null) {
      headers.putIfAbsent("clearNullFields", connectionParams.isClearNullFields());
    }
    return headers;
  }

  private <T> List<T> mapAll(List<?> dtos, Class<T> type) {
    BeanMapper beanMapper = mapperFactory.dozerBased();
    return dtos.stream().map(dto -> beanMapper.map(dto, type)).collect(Collectors.toList());
  }

  /**
   * Runs a service call, translating its failures to the error types of these operations.
   */
  private <T> T call(Supplier<T> serviceCall) {
    try {
      return serviceCall.get();
    } catch (InvalidStructureForInputDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, e);
    } catch (InvalidSObjectException | InvalidIdException | InvalidFieldException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (InvalidSessionException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_SESSION, e);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }
}
