/*
 * Carries one MMS submit response: header, single-byte result, gateway message id, sender,
 * recipient, subject and a sendId. Fields are public and also have matching accessors. The string
 * fields start empty, while head and sendId start as null.
 */
package message.mms;

import message.MsgHead;

/**
 * 彩信提交响应
 */
public class MmsSUBMIT_RESP {
	/**
	 * Stays null until setHead is called, because no constructor creates it, unlike in EXT and
	 * SMSMO.
	 */
	public MsgHead head;
	public byte submitResult;
	public String submitReserve = ""; // 网关消息ID
	public String fromaddr = "";
	public String to = "";
	public String subject = "";
	/**
	 * The only non-public field; it is reachable only through getSendId and setSendId, and it is
	 * null until set.
	 */
	private String sendId;

	public MsgHead getHead() {
		return head;
	}

	public void setHead(MsgHead head) {
		this.head = head;
	}

	public byte getSubmitResult() {
		return submitResult;
	}

	public void setSubmitResult(byte submitResult) {
		this.submitResult = submitResult;
	}

	public String getSubmitReserve() {
		return submitReserve;
	}

	public void setSubmitReserve(String submitReserve) {
		this.submitReserve = submitReserve;
	}

	public String getFromaddr() {
		return fromaddr;
	}

	public void setFromaddr(String fromaddr) {
		this.fromaddr = fromaddr;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}
}
