/*
 * Message source that subscribes a flow to a Salesforce PushTopic, starting from a chosen replay
 * position. onStart creates a single-thread executor and runs the subscription task on it. onStop
 * unsubscribes the same topic name through the connection's Bayeux client and then stops that
 * executor. Because onStop uses the executor, it must follow onStart.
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

public class ReplyTopicSource extends Source<Object, Attributes> {

	/**
	 * Assigned in onStart, shut down in onStop.
	 */
	private ExecutorService executor;
	@Parameter
	private String topic;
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

	private Runnable createRunnable(final SourceCallback<Object, Attributes> sourceCallback) {

		return new Runnable() {

			@Override
			public void run() {
				try {
					// Builds the channel name under "/topic": "Accounts" and "/Accounts" both give
					// "/topic/Accounts". onStop repeats this expression, so the two must stay in
					// step.
					String topicReference = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
					boolean subscribed = false;

					String processedReplayId = replayId;
					// Every option except FROM_REPLAY_ID overrides the replayId parameter with the
					// option's own value. The chosen text is evaluated against the Mule context
					// and turned into a Long.
					if (!ReplayOption.FROM_REPLAY_ID.equals(replayOption)) {
						processedReplayId = replayOption.getValue();
					}

					processedReplayId = SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId);
					Long replayIdAsLong = ReplayOptionsValidator.validateReplayId(processedReplayId);

					// A connection that is not ready gets no subscribe call, but the topic and
					// callback are still registered with subscribed set to false.
					if (connection.readyToSubscribe()) {
						connection.subscribe(topicReference, replayIdAsLong, sourceCallback,
								connection.getUsername(), autoReplay);
						subscribed = true;
					}

					connection.addSubscription(new Subscription(topicReference, sourceCallback, subscribed));
				} catch (Exception e) {
					// Runs on the executor thread, so errors are reported to the callback instead
					// of propagating.
					sourceCallback.onSourceException(e);
				}
			}
		};
	}

	@Override
	public void onStop() {
		try {
			// The finally block stops the executor even when unsubscribing fails. An interrupted
			// wait, capped at three seconds, surfaces as a RuntimeException.
			connection.getBayeuxClient().unsubscribe(topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic);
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
