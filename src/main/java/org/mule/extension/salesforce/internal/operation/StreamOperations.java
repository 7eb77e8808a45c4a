/*
 * Exposes Salesforce streaming calls as Mule operations: publishing a topic, publishing a
 * streaming channel and pushing generic events to a channel. Each operation gets a
 * StreamAPIService for the injected SOAPConnection from the shared ServiceFactory and makes one
 * service call. The two publish operations convert the SaveResultDTOs they receive into SaveResult
 * with a BeanMapper. pushGenericEvent instead returns the service's PushEventResult list as it is.
 * Service exceptions become ModuleException tagged with a SalesforceErrorType, and each operation
 * catches its own set of them.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.error.StreamOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * This class represent an extension operation
 */
public class StreamOperations {

  /**
   * Builds a new StreamAPIService from the connection on every operation call, so this field holds
   * no connection state.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  /**
   * Supplies the BeanMapper used by the two publish operations to turn service DTOs into
   * SaveResult.
   */
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * Publish a topic
   *
   * @param configuration the config
   * @param connection the connection
   * @param publishTopicRequest publish information
   * @return the result
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public SaveResult publishTopic(@Config StreamConfiguration configuration, @Connection SOAPConnection connection,
                                 @ParameterGroup(name = "Information") PublishTopicRequest publishTopicRequest) {

    StreamAPIService streamAPIService = serviceFactory.streamService(connection);
    try {
      // Takes the topic name, query and description from the Information parameter group and sends
      // them along with the API version read from the connection.
      SaveResultDTO saveResultDTO =
          streamAPIService.publishTopic(publishTopicRequest.getTopicName(), publishTopicRequest.getQuery(),
                                        publishTopicRequest.getDescription(), connection.getApiVersion());
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Copies the service DTO into the public SaveResult type returned to the flow.
      return beanMapper.map(saveResultDTO, SaveResult.class);
    } catch (UnableToSendRequestException | UnableToRetrieveResponseException e) {
      // Send and response failures both become CONNECTIVITY errors.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Publish a streaming channel
   *
   * @param configuration the config
   * @param connection the connection
   * @param channelName the channel name
   * @param ownerId owner id
   * @param description description
   * @return the result
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<SaveResult> publishStreamingChannel(@Config StreamConfiguration configuration,
                                                  @Connection SOAPConnection connection, String channelName,
                                                  @Optional String ownerId, @Optional String description) {

    StreamAPIService streamAPIService = serviceFactory.streamService(connection);
    try {
      // Hands ownerId and description to the service exactly as given; both are optional
      // parameters.
      List<SaveResultDTO> saveResultDTOs =
          streamAPIService.publishStreamingChannel(channelName, ownerId, description);

      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Maps each SaveResultDTO to one SaveResult, keeping the order of the service's list.
      return saveResultDTOs.stream()
          .map(saveResultDTO -> beanMapper.map(saveResultDTO, SaveResult.class)).collect(Collectors.toList());
    } catch (UnableToSendRequestException e) {
      // Catches only send failures; any other exception from the service or the mapper propagates
      // without a SalesforceErrorType.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Publish generic events to a channel.
   *
   * @param configuration configurations.
   * @param connection a connection to salesforce.
   * @param events the events to send.
   * @param channelId the id of the channel to use.
   * @return results of the publication operation.
   */
  @Throws(StreamOperationErrorTypeProvider.class)
  public List<PushEventResult> pushGenericEvent(@Config StreamConfiguration configuration, @Connection SOAPConnection connection,
                                                final List<GenericStreamingEvent> events, String channelId) {

    StreamAPIService streamAPIService = serviceFactory.streamService(connection);
    try {
      // Returns the service's result without a mapping step, because it is already the
      // PushEventResult list this operation declares.
      return streamAPIService.pushGenericEvent(events, channelId);
    } catch (InvalidRequestDataException e) {
      // Event data the service rejects as invalid is reported as INVALID_REQUEST_DATA.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    } catch (UnableToSendRequestException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (IOException e) {
      // Reports an IOException as UNKNOWN, keeping it separate from the CONNECTIVITY type used for
      // send failures.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.UNKNOWN, e);
    }
  }
}
