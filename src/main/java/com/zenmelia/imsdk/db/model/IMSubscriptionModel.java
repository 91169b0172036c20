/*
 * Holds one subscription request: its type, the requesting jid, the owning account and the state
 * of the request. It maps one-to-one onto the rows handled by IMSubscriptionDao. The state values
 * are defined here, and both jid setters convert their values through IMStringUtil.fromtJid.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

public class IMSubscriptionModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IMSubscriptionDao.getSubCount and queryWaitByJid match the state column exactly against
	 * STATE_WAIT, so a request counts as pending only while its state equals this value.
	 */
	public static final String STATE_WAIT = "wait";
	public static final String STATE_ACCEPT = "accept";
	public static final String STATE_UNACCEPT = "unaccept";

	private int id;
	private String type;
	private String fromjid;
	private String ownerjid;
	private String state;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getFromjid() {
		return fromjid;
	}

	public String getOwnerjid() {
		return ownerjid;
	}

	public String getState() {
		return state;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Both jids are stored in converted form, which is the form the dao's fromjid and ownerjid
	 * lookups compare against.
	 */
	public void setFromjid(String fromjid) {
		this.fromjid = IMStringUtil.fromtJid(fromjid);
	}

	public void setOwnerjid(String ownerjid) {
		this.ownerjid = IMStringUtil.fromtJid(ownerjid);
	}

	public void setState(String state) {
		this.state = state;
	}

}
