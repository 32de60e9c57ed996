package message.wappush;

import common.ComFun;
import common.Config;

import java.nio.ByteBuffer;
import java.util.Calendar;

import message.ACTIVETEST;
import message.MsgHead;

import org.apache.log4j.Logger;

public class WapPushSUBMIT {
	private static Logger logger = Logger.getLogger(WapPushSUBMIT.class);
	private static Config config = Config.getInstance();
	private static String MAX_APPENDIX = config.getMAX_APPENDIX();
	
	public MsgHead head; // 消息头
	public WapPushInterProtocol inData; // 输入数据
	public String Src_id = ""; // 源号码
	public String Dest_terminal_Id = "";// 目的号码
	public int URLLen = 0; // 链接点文本长度
	public String URL_Content = "";// 链接点文本内容
	public byte Msg_Fmt; // 消息格式
	public int Msg_Length = 0; // 消息内容长度
	public String Msg_Content = ""; // 消息内容
	public String MasID = ""; // 手机上要显示的 Wap Push 消息 ID,例如"ID12345678"
	public String AppName = ""; // 手机上要显示的 Wap Push 消息发送者,例如 "WAP Push Test"
	private Calendar sendTime;
	private String sendId;

	/**
	 * Creates head and inData up front so setServicId and toByteBuffer can use them without a null
	 * check.
	 */
	public WapPushSUBMIT() {
		this.head = new MsgHead();
		this.inData = new WapPushInterProtocol();
	}

	public String toString() {
		return super.toString() + "[" + "Src_id=" + Src_id + "," + "Dest_terminal_Id="
				+ Dest_terminal_Id + "," + "URLLen=" + URLLen + ","
				+ "URL_Content=" + URL_Content + "," + "Msg_Fmt=" + Msg_Fmt
				+ "," + "Msg_Length=" + Msg_Length + "," + "Msg_Content=" + Msg_Content
				+ "," + "MasID=" + MasID + "," + "AppName=" + AppName + "]";
	}

	/**
	 * Encodes according to head.commandid. Returns a flipped buffer ready for writing out, or null
	 * for any command id not listed.
	 */
	public ByteBuffer toByteBuffer() {
		ByteBuffer bb = null;
		switch (head.commandid) {
		// These replies are header only: 12 bytes holding total length, command id and sequence
		// number.
		case 0x80000002:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12); // 消息总长度
			bb.putInt(0x80000002);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		case 0x80000005:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12); // 消息总长度
			bb.putInt(0x80000005);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		case 1:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12); // 消息总长度
			bb.putInt(1);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		case 2: // 消息心跳信息
			ACTIVETEST activeTest = new ACTIVETEST();
			bb = activeTest.getNextActiveTest();
			break;
		case 8:
			// 消息发送信息
			int MessageLength = 4 * 3 + 8 * 2 + 4 * 2 + 8 * 1 + 21 * 1 + 32
					* 1 + 4 * 1 + this.URLLen + 1 + 4 + this.Msg_Length + 20 + 5;
			bb = ByteBuffer.allocate(MessageLength);
			bb.putInt(MessageLength); // 消息总长度
			// As a side effect, this also records the length and command id in head.
			head.len = MessageLength;

			bb.putInt(8);
			head.commandid = 8;
			bb.putInt(head.getSeqno());
			bb.put(ComFun.StringtoBytes(new byte[8], inData.GWID)); // 网关代码
			bb.put(ComFun.StringtoBytes(new byte[8], inData.ServiceId)); // 业务代码
			bb.putInt(inData.Priority); // 优先级
			bb.putInt(inData.MsgID);
			bb.put(ComFun.StringtoBytes(new byte[8], inData.UMsgID)); // UMsgID

			bb.put(ComFun.StringtoBytes(new byte[21], Src_id));
			bb.put(ComFun.StringtoBytes(new byte[32], Dest_terminal_Id));

			bb.putInt(this.URLLen);
			// The slot is URLLen bytes whatever the length of URL_Content, and the same value is
			// written just above. A negative length throws NegativeArraySizeException.
			bb.put(ComFun.StringtoBytes(new byte[this.URLLen], this.URL_Content));
			bb.put(Msg_Fmt);
			bb.putInt(this.Msg_Length);
			// The slot is Msg_Length bytes, matching the count written just above, so the two must
			// stay equal.
			bb.put(ComFun.StringtoBytes(new byte[Msg_Length], this.Msg_Content));
			bb.put(ComFun.StringtoBytes(new byte[20], this.MasID));
			bb.put(ComFun.StringtoBytes(new byte[5], this.AppName));

			bb.flip();
			break;
		default:
			bb = null;
		}
		return bb;
	}

	/**
	 * Stores the value into inData, so replacing inData with setInData drops it.
	 */
	public void setServicId(String servicID) {
		this.inData.ServiceId = servicID;
	}

	public String getServicId() {
		return this.inData.ServiceId;
	}

	/**
	 * @param id
	 *            源号码
	 */
	public void setSrc_id(String id) {
		this.Src_id = id;
	}

	/**
	 * @return Returns the Src_id.
	 */
	public String getSrc_id() {
		return Src_id;
	}


	/**
	 * @param id
	 *            真实目标号码
	 */
	public void setDest_terminal_Id(String id) {
		this.Dest_terminal_Id = id;
	}


	/**
	 * @return Returns the Dest_terminal_Id.
	 */
	public String getDest_terminal_Id() {
		return Dest_terminal_Id;
	}


	/**
	 * @param len
	 *            链接点文本长度
	 */
	public void setURLLen(int len) {
		this.URLLen = len;
	}

	/**
	 * @return Returns the URLLen.
	 */
	public int getURLLen() {
		return URLLen;
	}

	/**
	 * @param uRL_Content
	 *            The uRL_Content to set.
	 */
	public void setURL_Content(String URL_Content) {
		this.URL_Content = URL_Content;
	}

	/**
	 * @return Returns the uRL_Content.
	 */
	public String getURL_Content() {
		return URL_Content;
	}

	/**
	 * @param msg_Fmt
	 *            The msg_Fmt to set.
	 */
	public void setMsg_Fmt(byte Msg_Fmt) {
		this.Msg_Fmt = Msg_Fmt;
	}

	/**
	 * @return Returns the msg_Fmt.
	 */
	public byte getMsg_Fmt() {
		return Msg_Fmt;
	}

	/**
	 * @param msg_Length
	 *            The msg_Length to set.
	 */
	public void setMsg_Length(int Msg_Length) {
		this.Msg_Length = Msg_Length;
	}

	/**
	 * @return Returns the msg_Length.
	 */
	public int getMsg_Length() {
		return Msg_Length;
	}

	/**
	 * @return Returns the masID.
	 */
	public String getMasID() {
		return MasID;
	}

	/**
	 * @param masID
	 *            The masID to set.
	 */
	public void setMasID(String masID) {
		MasID = masID;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return AppName;
	}

	/**
	 * @param appName
	 *            the appName to set
	 */
	public void setAppName(String appName) {
		AppName = appName;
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

	public String getMsg_Content() {
		return Msg_Content;
	}

	public void setMsg_Content(String msg_Content) {
		Msg_Content = msg_Content;
	}

	public Calendar getSendTime() {
		return sendTime;
	}

	public void setSendTime(Calendar sendTime) {
		this.sendTime = sendTime;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

}
