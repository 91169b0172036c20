/*
 * An IQ packet whose child element is a self-closing server tag with a fixed namespace and
 * optional, XML-escaped time and id attributes. getChildElementXML returns the same string as
 * toXML.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class MessageTimePacket extends IQ{
	private String time;
	private String messageid;
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	@Override
	public String getChildElementXML() {

		return toXML();
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<server xmlns=\"").append("sissi.pw").append("\"");
		// A null field leaves out its attribute, so with only time "5" set the output is <server
		// xmlns="sissi.pw" time="5"/>.
		if (time!= null) {
			buf.append(" time=\"").append(StringUtils.escapeForXML(time)).append(
					"\"");
		}
		if (messageid!= null) {
			buf.append(" id=\"").append(StringUtils.escapeForXML(messageid)).append(
					"\"");
		}
		buf.append("/>");
		return buf.toString();
	}


}
