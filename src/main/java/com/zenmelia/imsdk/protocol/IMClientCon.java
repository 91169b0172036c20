/*
 * Keeps one process-wide holder for the app's XMPP connection. getMconnection returns null until
 * init has run. Calling init again replaces the connection and registers the provider anew.
 */
package com.zenmelia.imsdk.protocol;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.MessageTimePacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * 持有唯一的XMPP连接
 */
public class IMClientCon {

	private static IMClientCon instance;
	private IMXMPPConnection mconnection;

	private IMClientCon() {

	}

	public static IMClientCon getInstance() {
		// The lock is taken only on first use; the second check inside it stops two racing threads
		// from creating two instances.
		if (instance != null) {
			return instance;
		} else {
			synchronized (IMClientCon.class) {
				if (instance == null) {
					instance = new IMClientCon();
				}
			}
			return instance;
		}
	}

	/**
	 * 创建连接(不在这里连接)。好友请求由应用自己处理；服务器的消息时间回执解析为MessageTimePacket。
	 */
	public void init(String ip, int port, String domain) {
		// This is a static Smack setting, so it applies to every connection in the JVM.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		ProviderManager.getInstance().addIQProvider("server", domain, new IQProvider() {

			@Override
			public IQ parseIQ(XmlPullParser parser) throws Exception {
				MessageTimePacket packet = new MessageTimePacket();
				packet.setTime(parser.getAttributeValue("", "time"));
				packet.setMessageid(parser.getAttributeValue("", "id"));
				// Advances to the closing server tag so that Smack resumes parsing after this
				// element.
				while (parser.next() != XmlPullParser.END_TAG || !"server".equals(parser.getName())) {
				}
				return packet;
			}
		});
		mconnection = new IMXMPPConnection(new ConnectionConfiguration(ip, port, domain));
	}

	public IMXMPPConnection getMconnection() {
		return mconnection;
	}
}
