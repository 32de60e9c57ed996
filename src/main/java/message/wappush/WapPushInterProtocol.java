/*
 * Field holder for WAPPUSH header values; the strings default to empty and the two ints to 0.
 */
package message.wappush;

/**
 * WAPPUSH消息协议头：网关代码、业务代码、优先级、消息ID、原始消息ID
 */
public class WapPushInterProtocol {
	public String GWID = "";
	public String ServiceId = "";
	public int Priority;
	public int MsgID;
	public String UMsgID = "";
}
