package org.mule.modules.salesforce;

import java.util.Map;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;

/**
 * Asks for replay on handshake, and sends with every subscription the replay id each channel
 * starts from, e.g. {"/topic/accounts": -2}.
 */
public class SalesforceReplayExtension extends ClientSession.Extension.Adapter {

  private static final String EXTENSION_NAME = "replay";

  private final Map<String, Long> dataMap;

  public SalesforceReplayExtension(Map<String, Long> dataMap) {
    this.dataMap = dataMap;
  }

  public Map<String, Long> getDataMap() {
    return dataMap;
  }

  @Override
  public boolean sendMeta(ClientSession session, Message.Mutable message) {
    if (Channel.META_HANDSHAKE.equals(message.getChannel())) {
      message.getExt(true).put(EXTENSION_NAME, Boolean.TRUE);
    } else if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
      message.getExt(true).put(EXTENSION_NAME, dataMap);
    }
    return true;
  }
}
