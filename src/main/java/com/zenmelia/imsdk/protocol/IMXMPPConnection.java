/*
 * Extends Smack's connection so the app's standing listeners survive reconnects, the user name
 * survives a dropped connection, and a logout stops reconnection. setIslogout(true) must come
 * before the logout for getUser to clear and for reconnection to stop.
 */
package com.zenmelia.imsdk.protocol;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XMPP连接：保留业务模块的默认监听，断开(disconnect会清空所有监听)后每次重新连接时再注册；
 * 主动注销后不自动重连；登录前未连接时先连接。
 */
public class IMXMPPConnection extends XMPPConnection {

	/**
	 * Keeps insertion order for re-registration; adding the same listener again replaces its
	 * filter.
	 */
	private final Map<PacketListener, PacketFilter> defaultListeners = new LinkedHashMap<PacketListener, PacketFilter>();
	private boolean islogout = false;
	private String user;

	public IMXMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	public synchronized void addDefaultPacketListener(PacketListener listener, PacketFilter filter) {
		defaultListeners.put(listener, filter);
		addPacketListener(listener, filter);
	}

	public synchronized void cleaninitDefalutListener() {
		for (PacketListener listener : defaultListeners.keySet()) {
			removePacketListener(listener);
		}
		defaultListeners.clear();
	}

	public void setIslogout(boolean islogout) {
		this.islogout = islogout;
	}

	/**
	 * 断线(非主动注销)期间仍是原登录用户：XMPPConnection的getUser()一断线就返回null，而断线时发送失败的消息仍要存在该用户名下。
	 */
	@Override
	public String getUser() {
		if (super.getUser() != null || islogout) {
			// After a drop, the cached name is kept. Once islogout is set, the next call copies
			// super's value, which is null after a disconnect.
			user = super.getUser();
		}
		return user;
	}

	@Override
	protected boolean isReconnectionAllowed() {
		return !islogout && super.isReconnectionAllowed();
	}

	@Override
	public void connect() throws XMPPException {
		super.connect();
		synchronized (this) {
			// Listeners are registered after connecting. The block is synchronized with add and
			// clean so the map isn't changed while it is being walked.
			for (Map.Entry<PacketListener, PacketFilter> entry : defaultListeners.entrySet()) {
				addPacketListener(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void login(String username, String password) throws XMPPException {
		if (!isConnected()) {
			connect();
		}
		super.login(username, password);
	}
}
