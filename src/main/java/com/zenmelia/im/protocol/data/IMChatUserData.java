/*
 * Serializable holder for a chat peer's jid, photo URL and display name, so it can travel as the
 * "data" extra that IMBaseActivity.JumpToActivity attaches.
 */
package com.zenmelia.im.protocol.data;

import java.io.Serializable;

public class IMChatUserData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String jid;
	private String photourl;
	private String name;

	public String getJid() {
		return jid;
	}

	public String getPhotourl() {
		return photourl;
	}

	public String getName() {
		return name;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setPhotourl(String photourl) {
		this.photourl = photourl;
	}

	public void setName(String name) {
		this.name = name;
	}
}
