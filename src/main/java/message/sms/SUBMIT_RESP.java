/*
 * Carries one SMS submit response: header, single-byte result, gateway message id, source,
 * destination, content and a sendId. The example program drains these through ComFun.getSubmitResp
 * and prints the result, message id and sendId. The string fields start empty, and head stays null
 * until setHead because no constructor builds one.
 */
package message.sms;

import message.MsgHead;

/**
 * 短信提交响应
 */
public class SUBMIT_RESP {
	public MsgHead head;
	public byte submitResult;
	public String submitReserve = ""; // 网关消息ID
	public String srcID = "";
	public String destID = "";
	public String msgContent = "";
	/**
	 * Private and null until setSendId is called; the example prints it with each answer, next to
	 * the sendId it printed after ComFun.sendSMS.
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

	public String getSrcID() {
		return srcID;
	}

	public void setSrcID(String srcID) {
		this.srcID = srcID;
	}

	public String getDestID() {
		return destID;
	}

	public void setDestID(String destID) {
		this.destID = destID;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}
}
