package message.wappush;

import java.nio.ByteBuffer;

import message.MsgHead;

public class WapPushDELIVER {
	protected MsgHead head;
	protected WapPushInterProtocol inData; // 输入数据
	public String ariveTime; // 状态报告入库时间
	protected String ApplicationID = "";
	protected String requestIdentifier = "";
	protected String Result = "";

	public String toString() {
		return super.toString() + "[" + "ApplicationID=" + ApplicationID + ","
				+ "requestIdentifier=" + requestIdentifier + "," + "Result="
				+ Result + "," + "ariveTime=" + ariveTime + "]";
	}

	/**
	 * Reads a fixed 93-byte body from the buffer's current position and fills and returns this
	 * same object. If fewer bytes remain, get throws BufferUnderflowException, and the fields
	 * already read stay set.
	 */
	public WapPushDELIVER toDELIVER(ByteBuffer bb) {
		// This local shadows the field and only reaches the object through setInData below.
		WapPushInterProtocol inData = new WapPushInterProtocol();
		byte[] szGWID = new byte[8];
		bb.get(szGWID);
		// Decoded with the platform default charset, and every NUL is removed, not only trailing
		// padding.
		inData.GWID = new String(szGWID).replaceAll("\0", ""); // 网关代码
		byte[] szServiceID = new byte[8];
		bb.get(szServiceID);
		inData.ServiceId = new String(szServiceID).replaceAll("\0", ""); // 业务代码
		inData.Priority = bb.getInt(); // 优先级
		inData.MsgID = bb.getInt(); // 经过网关转换后的消息ID
		byte[] szUMsgID = new byte[8];
		bb.get(szUMsgID);
		inData.UMsgID = new String(szUMsgID).replaceAll("\0", ""); // 短信平台原始消息ID
		this.setInData(inData); // 处理内部信息的结构
		byte[] ApplicationID = new byte[20];
		bb.get(ApplicationID);
		this.ApplicationID = new String(ApplicationID).replaceAll("\0", "");
		int masid1 = bb.getInt();
		int masid2 = bb.getInt();
		// Hex has no zero padding, so 0x1A and 0xB give "1ab". A negative int yields eight hex
		// digits.
		this.requestIdentifier = Integer.toHexString(masid1)+Integer.toHexString(masid2);
		// These bytes are read only to advance the position so that Result lines up.
		byte[] rubb = new byte[13]; // 处理未知数据信息
		bb.get(rubb);
		byte[] Result = new byte[20]; // 状态报告
		bb.get(Result);
		this.Result = new String(Result).replaceAll("\0", "");
		return this;
	}

	/**
	 * @return Returns the head.
	 */
	public MsgHead getHead() {
		return head;
	}

	/**
	 * @param head
	 *            The head to set.
	 */
	public void setHead(MsgHead head) {
		this.head = head;
	}

	/**
	 * @return Returns the inData.
	 */
	public WapPushInterProtocol getInData() {
		return inData;
	}

	/**
	 * @param inData
	 *            The inData to set.
	 */
	public void setInData(WapPushInterProtocol inData) {
		this.inData = inData;
	}

	/**
	 * @return Returns the applicationID.
	 */
	public String getApplicationID() {
		return ApplicationID;
	}

	/**
	 * @param applicationID
	 *            The applicationID to set.
	 */
	public void setApplicationID(String applicationID) {
		ApplicationID = applicationID;
	}

	/**
	 * @return Returns the requestIdentifier.
	 */
	public String getRequestIdentifier() {
		return requestIdentifier;
	}

	/**
	 * @param requestIdentifier
	 *            The requestIdentifier to set.
	 */
	public void setRequestIdentifier(String requestIdentifier) {
		this.requestIdentifier = requestIdentifier;
	}

	/**
	 * @return Returns the result.
	 */
	public String getResult() {
		return Result;
	}

	/**
	 * @param result
	 *            The result to set.
	 */
	public void setResult(String result) {
		Result = result;
	}

	/**
	 * @return Returns the ariveTime.
	 */
	public String getAriveTime() {
		return ariveTime;
	}

	/**
	 * @param ariveTime
	 *            The ariveTime to set.
	 */
	public void setAriveTime(String ariveTime) {
		this.ariveTime = ariveTime;
	}

}
