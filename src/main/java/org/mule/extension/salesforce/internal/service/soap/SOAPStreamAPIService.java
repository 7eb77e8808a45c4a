/*
 * Sets up streaming over a Partner session: publishTopic and publishStreamingChannel each create
 * one PushTopic or StreamingChannel record through the create helper, which maps every SaveResult
 * to a SaveResultDTO. pushGenericEvent instead reads the session id and service endpoint from the
 * PartnerConnection's config and puts them on the PushEventRestClient before sending, so pushed
 * events go to the same instance and session as the SOAP calls. Failures to send surface as
 * UnableToSendRequestException, and publishTopic also throws UnableToRetrieveResponseException
 * when no save result comes back.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.connection.PushEventRestClient;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Publishes topics and streaming channels by creating PushTopic and StreamingChannel records over
 * a PartnerConnection, and pushes generic events through the push REST client on the same session.
 */
public class SOAPStreamAPIService implements StreamAPIService {

  private PartnerConnection partnerConnection;
  /**
   * This client is shared, and pushGenericEvent sets its session and base path before each push.
   */
  private PushEventRestClient pushEventRestClient;
  private BeanMapper beanMapper;

  public SOAPStreamAPIService(PartnerConnection partnerConnection, PushEventRestClient pushEventRestClient,
                              BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.pushEventRestClient = pushEventRestClient;
    this.beanMapper = beanMapper;
  }

  @Override
  public SaveResultDTO publishTopic(String topicName, String query, String description, Double apiVersion)
      throws UnableToSendRequestException, UnableToRetrieveResponseException {
    SObject pushTopic = new SObject("PushTopic");
    pushTopic.setField("Name", topicName);
    pushTopic.setField("Query", query);
    // The API version is stored on the topic as given; a null value is passed to setField as is.
    pushTopic.setField("ApiVersion", apiVersion);
    // Optional fields are only set when given, so an absent description is left out rather than
    // sent empty.
    if (description != null) {
      pushTopic.setField("Description", description);
    }
    // One record is created, so at most one result is expected, and only the first is returned.
    List<SaveResultDTO> saveResultDTOs = create(pushTopic);
    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  @Override
  public List<SaveResultDTO> publishStreamingChannel(String channelName, String ownerId, String description)
      throws UnableToSendRequestException {
    SObject streamingChannel = new SObject("StreamingChannel");
    streamingChannel.setField("Name", channelName);
    // Owner and description are optional; without an owner none is set here.
    if (ownerId != null) {
      streamingChannel.setField("OwnerId", ownerId);
    }
    if (description != null) {
      streamingChannel.setField("Description", description);
    }
    // Unlike publishTopic, an empty result list is returned to the caller rather than thrown.
    return create(streamingChannel);
  }

  @Override
  public List<PushEventResult> pushGenericEvent(List<GenericStreamingEvent> events, String channelId)
      throws UnableToSendRequestException {
    try {
      // The session is read from the connection on every push, so a renewed session on the
      // connection is picked up.
      pushEventRestClient.setSessionId(partnerConnection.getConfig().getSessionId());
      // Only scheme, host and port of the SOAP endpoint are kept, so the REST client gets the
      // instance's root URL.
      pushEventRestClient.setBasePath(SalesforceUtils.computeBaseUrl(partnerConnection.getConfig().getServiceEndpoint()));
      return pushEventRestClient.pushGenericEvents(events, channelId);
    } catch (SalesforceException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
  }

  /**
   * A null response gives an empty list.
   */
  private List<SaveResultDTO> create(SObject sObject) throws UnableToSendRequestException {
    SaveResult[] saveResults;
    try {
      // The single record is wrapped in a one-element array, as create takes a batch of records.
      saveResults = partnerConnection.create(new SObject[] {sObject});
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // A null reply yields an empty list, which publishTopic then reports as no response.
    if (saveResults == null) {
      return new ArrayList<>();
    }
    // Each SaveResult is mapped in reply order, so result i belongs to record i of the request.
    return Arrays.stream(saveResults)
        .map(saveResult -> beanMapper.map(saveResult, SaveResultDTO.class))
        .collect(Collectors.toList());
  }
}
