/*
 * Declares one hook that receives the client and a single realtime message.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;

public interface RealtimeMessageProcessor {
	public void processMessage(LongdanClient client, LDProtocols.LDRealtimeMessage message);
}
