/*
 * Declares streaming publication: publishing to a named topic, publishing a JSON payload to a
 * channel, and pushing generic events through a named streamer. Results come back either as the
 * core SaveResultDTO or as PushEventResult.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.IOException;
import java.util.List;

import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface StreamAPIService {

    /**
     * defaultTimeout is a boxed Double, and this signature does not fix its unit.
     */
    SaveResultDTO publishTopic( String topicName, String payload, String channelName, Double defaultTimeout ) throws UnableToSendRequestException,
                                                                                                                     UnableToRetrieveResponseException;

    /**
     * connectionRole is passed as a plain string next to the channel and JSON payload, and the
     * call returns a list of results.
     */
    List<SaveResultDTO> publishStreamingChannel( String channelName, String jsonPayload, String connectionRole ) throws UnableToSendRequestException;

    /**
     * Takes a list of events despite the singular parameter name, and unlike the other methods it
     * also declares IOException.
     */
    List<PushEventResult> pushGenericEvent( List<GenericStreamingEvent> event, String streamerName ) throws UnableToSendRequestException,
                                                                                                            InvalidRequestDataException,
                                                                                                            IOException;
}
