/*
 * Holds one roster contact for an owning account: the contact jid, subscription type, online flag,
 * accept or reject state and nickname. It is Serializable and carries data only. Both jid fields
 * are stored through IMStringUtil.fromtJid, so a contact read back from the model shows the
 * converted jid.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

public class IMRosterModel implements Serializable {

	private static final long serialVersionUID = 1L;

	// id
	private int id;
	// 联系人jid
	private String jid;
	// 该roter所属账号
	private String ownerjid;
	// 订阅类型
	private String subscription;
	// 是否在线
	private boolean online;
	// 用户同意&拒绝发送者添加订阅信息状态
	private String state;
	// 用户昵称
	private String nickname;

	public int getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public String getOwnerjid() {
		return ownerjid;
	}

	public String getSubscription() {
		return subscription;
	}

	public boolean isOnline() {
		return online;
	}

	public String getState() {
		return state;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The jid and ownerjid setters store the converted value from IMStringUtil.fromtJid, not the
	 * raw argument.
	 */
	public void setJid(String jid) {
		this.jid = IMStringUtil.fromtJid(jid);
	}

	public void setOwnerjid(String ownerjid) {
		this.ownerjid = IMStringUtil.fromtJid(ownerjid);
	}

	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
