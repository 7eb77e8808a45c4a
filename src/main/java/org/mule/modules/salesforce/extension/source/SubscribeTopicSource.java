/*
 * Message source that subscribes a flow to a Salesforce PushTopic without replay settings, and
 * exposes an SObject type as a metadata key. onStart starts the subscription task on a
 * single-thread executor. onStop unsubscribes the topic via the Bayeux client and then stops the
 * executor, so it needs onStart to have created it.
 */
package org.mule.modules.salesforce.extension.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.Subscription;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

@MetadataScope(keysResolver = SObjectMetadataCategoryResolver.class, outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeTopicSource extends Source<Object, Attributes> {

	private ExecutorService executor;
	@Parameter
	private String topic;
	@Connection
	private AbstractConfig connection;
	/**
	 * Metadata key handled by SObjectMetadataCategoryResolver; the subscription logic never reads
	 * it.
	 */
	@Parameter
	@MetadataKeyId
	private String type;
	
	
	private Runnable createRunnable(final SourceCallback<Object, Attributes> sourceCallback) {

		return new Runnable() {

			@Override
			public void run() {
			
				try {
					// Prefixes "/topic": both "Orders" and "/Orders" become "/topic/Orders".
					// onStop must build the identical name to unsubscribe.
					String topicName = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
					boolean subscribed = false;
					// If the connection is not ready, no subscribe call is made, but the
					// subscription is still registered with subscribed false.
					if(connection.readyToSubscribe()) {
						connection.subscribe(topicName, sourceCallback);
						subscribed = true;
					}
					connection.addSubscription(new Subscription(topicName, sourceCallback, subscribed));
				} catch (Exception e) {
					// Reported through the callback because exceptions on the executor thread
					// would otherwise go unseen.
					sourceCallback.onSourceException(e);
				}
			}
		};
	}
	
	@Override
	public void onStop() {
		try {
			// An unsubscribe failure is rethrown unchecked, and the finally block still shuts the
			// executor down. The wait for termination is bounded at three seconds.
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
