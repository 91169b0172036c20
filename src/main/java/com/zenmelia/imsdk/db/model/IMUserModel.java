/*
 * Serializable profile holder. Only setJid changes its input before storing it; the other setters
 * keep values as given, and unset fields stay null or 0.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

/**
 * One user's profile. jid goes through IMStringUtil.fromtJid on set, like the other models.
 */
public class IMUserModel implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored or passed instances deserialize while the set of fields
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String jid;
	// 头像文件名
	private String photo;
	private String nickName;
	private String telPhone;
	private String desc;
	private String local;

	public int getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public String getPhoto() {
		return photo;
	}

	public String getNickName() {
		return nickName;
	}

	public String getTelPhone() {
		return telPhone;
	}

	public String getDesc() {
		return desc;
	}

	public String getLocal() {
		return local;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setJid(String jid) {
		// Each jid is normalized before it is stored, so getJid always returns the normalized
		// form.
		this.jid = IMStringUtil.fromtJid(jid);
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setTelPhone(String telPhone) {
		this.telPhone = telPhone;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLocal(String local) {
		this.local = local;
	}

}
