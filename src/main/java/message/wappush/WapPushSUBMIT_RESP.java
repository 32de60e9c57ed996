package message.wappush;

import message.MsgHead;

import org.apache.log4j.Logger;

public class WapPushSUBMIT_RESP {
	private static Logger logger = Logger.getLogger(WapPushSUBMIT_RESP.class);
	public MsgHead head;
	public byte Result;
	public String requestIdentifier; 
	public String Src_id = "";
	public String Dest_terminal_Id = "";
	public String URL_Content = "";
	public String Msg_Content = "";
	private String sendId;
	
	/**
	 * @return the head
	 */
	public MsgHead getHead() {
		return head;
	}
	/**
	 * @param head the head to set
	 */
	public void setHead(MsgHead head) {
		this.head = head;
	}
	/**
	 * @return the result
	 */
	public byte getResult() {
		return Result;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(byte result) {
		Result = result;
	}
	/**
	 * @return the requestIdentifier
	 */
	public String getRequestIdentifier() {
		return requestIdentifier;
	}
	/**
	 * @param requestIdentifier the requestIdentifier to set
	 */
	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}
	/**
	 * @return the src_id
	 */
	public String getSrc_id() {
		return Src_id;
	}
	/**
	 * @param src_id the src_id to set
	 */
	public void setSrc_id(String src_id) {
		Src_id = src_id;
	}
	/**
	 * @return the dest_terminal_Id
	 */
	public String getDest_terminal_Id() {
		return Dest_terminal_Id;
	}
	/**
	 * @param dest_terminal_Id the dest_terminal_Id to set
	 */
	public void setDest_terminal_Id(String dest_terminal_Id) {
		Dest_terminal_Id = dest_terminal_Id;
	}
	/**
	 * @return the uRL_Content
	 */
	public String getURL_Content() {
		return URL_Content;
	}
	/**
	 * @param content the uRL_Content to set
	 */
	public void setURL_Content(String content) {
		URL_Content = content;
	}
	/**
	 * @return the msg_Content
	 */
	public String getMsg_Content() {
		return Msg_Content;
	}
	/**
	 * @param msg_Content the msg_Content to set
	 */
	public void setMsg_Content(String msg_Content) {
		Msg_Content = msg_Content;
	}
	/**
	 * @return the sendId
	 */
	public String getSendId() {
		return sendId;
	}
	/**
	 * @param sendId the sendId to set
	 */
	public void setSendId(String sendId) {
		this.sendId = sendId;
	}
	

}
