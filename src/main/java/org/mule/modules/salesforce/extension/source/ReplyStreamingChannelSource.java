/*
 * Message source that subscribes a flow to a Salesforce streaming channel, starting from a chosen
 * replay position. onStart builds the subscription task and hands it to a new single-thread
 * executor, so subscribing happens off the starting thread. onStop unsubscribes the same channel
 * on the connection's Bayeux client and then shuts that executor down, so it relies on onStart
 * having run first.
 */
package org.mule.modules.salesforce.extension.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.Subscription;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.modules.salesforce.validator.dto.ReplayOptionsValidator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

public class ReplyStreamingChannelSource extends Source<Object, Attributes> {

	
	/**
	 * Created anew on each onStart and shut down by onStop.
	 */
	private ExecutorService executor;
	@Parameter
	private String streamingChannel;
	@Parameter
	private ReplayOption replayOption;
	@Parameter
	private String replayId;
	@Parameter
	private Boolean autoReplay;
	@Connection
	private AbstractConfig connection;
	@Inject
	private MuleContext muleContext;
	
	/**
	 * Failures inside the task reach the flow through onSourceException, since nothing waits on
	 * the executor to rethrow them.
	 */
	private Runnable createRunnable(final SourceCallback<Object, Attributes> sourceCallback) {

		return new Runnable() {

			@Override
			public void run() {
				try {
					// Adds a missing leading slash: "u/Alerts" becomes "/u/Alerts", while
					// "/u/Alerts" stays unchanged; onStop builds the name the same way.
					String channelReference = streamingChannel.startsWith("/") ? streamingChannel
							: "/" + streamingChannel;
					boolean subscribed = false;
					String processedReplayId = replayId;
					// Only FROM_REPLAY_ID uses the replayId parameter; any other option
					// substitutes its own value. The result is then evaluated against the Mule
					// context and converted to a Long.
					if(!ReplayOption.FROM_REPLAY_ID.equals(replayOption)){
						processedReplayId = replayOption.getValue();
					}
					
					processedReplayId = SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId);
					Long replayIdAsLong = ReplayOptionsValidator.validateReplayId(processedReplayId);
					// If the connection is not ready, subscribe is skipped but the subscription is
					// still registered, flagged as not subscribed.
					if(connection.readyToSubscribe()){
						connection.subscribe(channelReference, replayIdAsLong, sourceCallback, connection.getUsername(), autoReplay);
						subscribed = true;
					}
					connection.addSubscription(new Subscription(channelReference, sourceCallback, subscribed));
				} catch (Exception e) {
					sourceCallback.onSourceException(e);
				}
			}
		};
	}

	@Override
	public void onStop() {
		try {
			// An unsubscribe failure is rethrown unchecked, yet the finally block still stops the
			// executor. shutdownNow interrupts a task still running, and the wait is capped at
			// three seconds.
			connection.getBayeuxClient().unsubscribe(streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel);
		} catch (SalesforceException e) {
			throw new RuntimeException(e);
		} finally {
			executor.shutdownNow();
			try {
				executor.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void onStart(SourceCallback<Object, Attributes> callback) throws MuleException {
		Runnable runnable = createRunnable(callback);
		executor = Executors.newSingleThreadExecutor();
		executor.execute(runnable);
	}

}
