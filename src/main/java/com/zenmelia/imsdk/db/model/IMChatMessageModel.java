/*
 * Holds one chat message row: its ids, type, media file path, sender and receiver, body, send
 * state, owner, time and longtime. Its fields are set and read only through setters and getters.
 * Every jid setter runs its value through IMStringUtil.fromtJid, so the getters return the
 * converted form and not the raw input. The class is Serializable, so the fields and
 * serialVersionUID must change together.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

public class IMChatMessageModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values for state, used alongside the type values below.
	 */
	public static final String STATE_SEND = "send";
	public static final String STATE_SUCCESS = "success";
	public static final String STATE_FAIL = "fail";
	/**
	 * Values for type; the constant TYPE_MESSGAE holds "text".
	 */
	public static final String TYPE_MESSGAE = "text";
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VOICE = "voice";

	private int id;
	private String messageid;
	private String type;
	private String file;// 语音图片路径
	private String fromjid;
	private String toid;
	private String body;
	private String state;
	private String ownerjid;

	private long time;

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	private int longtime;

	public String getType() {
		return type;
	}

	public String getFile() {
		return file;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getId() {
		return id;
	}

	public String getFromjid() {
		return fromjid;
	}

	public String getToid() {
		return toid;
	}

	public String getBody() {
		return body;
	}

	public String getState() {
		return state;
	}

	public String getOwnerjid() {
		return ownerjid;
	}

	public long getTime() {
		return time;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * fromjid, toid and ownerjid are stored as IMStringUtil.fromtJid returns them, and not as
	 * passed in.
	 */
	public void setFromjid(String fromjid) {
		this.fromjid = IMStringUtil.fromtJid(fromjid);
	}

	public void setToid(String toid) {
		this.toid = IMStringUtil.fromtJid(toid);
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setOwnerjid(String ownerjid) {
		this.ownerjid = IMStringUtil.fromtJid(ownerjid);
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getLongtime() {
		return longtime;
	}

	public void setLongtime(int longtime) {
		this.longtime = longtime;
	}

}
