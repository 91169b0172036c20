/*
 * Holds one group row for an owner: its jid, name, tage and disname. It is Serializable and
 * carries data only. The two jid setters pass their values through IMStringUtil.fromtJid before
 * they store them.
 */
package com.zenmelia.imsdk.db.model;

import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.Serializable;

public class IMGroupModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String ownerjid;
	private String jid;
	private String name;
	private String tage;
	private String disname;

	public int getId() {
		return id;
	}

	public String getOwnerjid() {
		return ownerjid;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getTage() {
		return tage;
	}

	public String getDisname() {
		return disname;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * ownerjid and jid are kept as IMStringUtil.fromtJid returns them, so they can differ from the
	 * value passed in.
	 */
	public void setOwnerjid(String ownerjid) {
		this.ownerjid = IMStringUtil.fromtJid(ownerjid);
	}

	public void setJid(String jid) {
		this.jid = IMStringUtil.fromtJid(jid);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTage(String tage) {
		this.tage = tage;
	}

	public void setDisname(String disname) {
		this.disname = disname;
	}

}
