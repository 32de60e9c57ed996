/*
 * Field holder for MMS header values, with each string defaulting to empty.
 */
package message.mms;

/**
 * 彩信消息协议头：网关代码、业务代码、优先级、消息ID、事务ID
 */
public class MmsInterProtocol {
	public String GWID = "";
	public String ServiceId = "";
	public String Priority = "";
	public String MessageID = "";
	public String TransactionID = "";
}
