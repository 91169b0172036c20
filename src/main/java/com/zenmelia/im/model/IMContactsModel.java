/*
 * Pairs a roster entry with a one-character index string, and sorts contacts by that string alone.
 */
package com.zenmelia.im.model;

import com.zenmelia.imsdk.db.model.IMRosterModel;

public class IMContactsModel implements Comparable<IMContactsModel> {
	private IMRosterModel roster;

	private String indexch;

	public IMRosterModel getRoster() {
		return roster;
	}

	public String getIndexch() {
		return indexch;
	}

	public void setRoster(IMRosterModel roster) {
		this.roster = roster;
	}

	public void setIndexch(char indexch) {
		this.indexch = "" + indexch;
	}

	@Override
	public int compareTo(IMContactsModel another) {
		// Throws NullPointerException if either side never had setIndexch called.
		return indexch.compareTo(another.indexch);
	}

}
