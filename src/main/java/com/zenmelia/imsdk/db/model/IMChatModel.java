/*
 * Holds one chat list entry for an owner and a peer jid: type, message count, latest message text,
 * time and nickname. It carries data only and is Serializable. The owner and peer setters store
 * their jids as IMStringUtil.fromtJid returns them, so stored values match the form used by the
 * database lookups.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

public class IMChatModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String ownerid;
	private String fromjid;
	private String type;
	private int msgnum;
	private String msg;
	private long time;
	private String nickname;

	public int getId() {
		return id;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public String getFromjid() {
		return fromjid;
	}

	public String getType() {
		return type;
	}

	public int getMsgnum() {
		return msgnum;
	}

	public String getMsg() {
		return msg;
	}

	public long getTime() {
		return time;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Both ownerid and fromjid go through IMStringUtil.fromtJid, so the getters return the
	 * converted jid and not the raw argument.
	 */
	public void setOwnerid(String ownerid) {
		this.ownerid = IMStringUtil.fromtJid(ownerid);
	}

	public void setFromjid(String fromjid) {
		this.fromjid = IMStringUtil.fromtJid(fromjid);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMsgnum(int msgnum) {
		this.msgnum = msgnum;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
