package com.ibm.osg.smf.ide;

/**
 * The reply to a request: status 100 is OK, above 100 fails with its reason.
 */
public class ActionReply {
	public static final ActionReply OK = new ActionReply(100, "OK", "");

	protected int status;
	protected String reason;
	protected String content;

	public ActionReply(int status, String reason, String content) {
		this.status = status;
		this.reason = reason;
		this.content = content;
	}

	/**
	 * @return the reply message
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<Message Version=\"1.0\"><Reply Status=\"").append(status)
			.append("\" Reason=\"").append(reason).append("\">")
			.append(content)
			.append("</Reply></Message>");
		return buffer.toString();
	}
}
