/*
 * Message source that subscribes a flow to a Salesforce streaming channel with no replay settings.
 * onStart runs the subscription on its own single-thread executor. onStop unsubscribes the channel
 * through the Bayeux client and then shuts that executor down.
 */
package org.mule.modules.salesforce.extension.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.Subscription;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

public class SubscribeStreamingChannelSource extends Source<Object, Attributes> {

	private ExecutorService executor;
	@Parameter
	private String streamingChannel;
	@Connection
	private AbstractConfig connection;
	
	
	/**
	 * Errors go to onSourceException because the task runs detached on the executor.
	 */
	private Runnable createRunnable(final SourceCallback<Object, Attributes> sourceCallback) {

		return new Runnable() {

			@Override
			public void run() {
			
				try {
					// "u/Feed" becomes "/u/Feed", while a name that already starts with a slash is
					// used unchanged.
					String channelName = streamingChannel.startsWith("/") ? streamingChannel : "/" + streamingChannel;
					boolean subscribed = false;
					
					// When the connection is not ready, the subscription is registered anyway,
					// flagged false.
					if(connection.readyToSubscribe()) {
						connection.subscribe(channelName, sourceCallback);
						subscribed = true;
					}
					connection.addSubscription(new Subscription(channelName, sourceCallback, subscribed));
				} catch (Exception e) {
					sourceCallback.onSourceException(e);
				}
			}
		};
	}
	
	@Override
	public void onStop() {
		try {
			// Shutdown happens in finally, so it runs even if unsubscribing throws. shutdownNow
			// interrupts the task, and the wait is limited to three seconds.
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
