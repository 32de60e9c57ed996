/*
 * Builds the byte form of outbound protocol messages, chiefly the MMS submit, from public fields
 * and from files attached beforehand. addFile loads each file into the MmsAppendix and keeps a
 * running length estimate. toByteBuffer switches on head.commandid and writes either a short
 * header-only message or, for a submit, calls addFileBuff to pack the attachments and then writes
 * the fixed-width fields followed by that block. Limits come from the thirdparty resource bundle
 * and from Config.
 */
package message.mmssmil;

import common.ComFun;
import common.Config;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.ResourceBundle;

import message.ACTIVETEST;
import message.MsgHead;
import message.mms.MmsAppendix;
import message.mms.MmsInterProtocol;

import org.apache.log4j.Logger;

public class MmsSmilSUBMIT {

	private  static Logger logger = Logger.getLogger(MmsSmilSUBMIT.class);

	/**
	 * MAX_APPENDIX is read from this bundle when the class loads, and MAX_SIZE is read when
	 * addFileBuff runs; a missing key throws MissingResourceException at that point.
	 */
	private static ResourceBundle pro = ResourceBundle.getBundle("thirdparty");

	/**
	 * Kept as text and parsed on each addFile call, so a non-numeric value throws
	 * NumberFormatException there.
	 */
	private static String MAX_APPENDIX =pro.getString("MAX_APPENDIX");

	private Config config = Config.getInstance();

	public MsgHead head; //消息头

	public MmsInterProtocol inData;

	public String version = "";

	public String VASPID = ""; //企业代码

	public String senderAddress = "";  //发送地址

	public String to = "";

	public String serviceCode = "001"; //业务代码

	public boolean deliveryReport; //是否发送成功报告

	public String subject = ""; //消息标题

	public int chargedParty; //收费方式

	public String chargedPartyID = ""; //收费号码

	public int contentType; //彩信类型

	public String linkedID = ""; //电子名片

	public String deviceID = ""; //手机型号

	public String appName = ""; //彩信内容

	/**
	 * Holds the attached files' names, lengths and bytes, indexed from 0 up to app.count.
	 */
	private MmsAppendix app;
	public int resendTimes = 0; //重发次数
	/**
	 * appendixLen, bbAppendix and appendixCount are set by addFileBuff. A count of 0 means no
	 * attachment bytes are written.
	 */
	public int appendixLen = 0; //附件大小
	public ByteBuffer bbAppendix = null;
	public int appendixCount = 0;
	/**
	 * addFile sets an estimate here, and serializing a submit overwrites it with the exact size.
	 */
	public int msgLength = 0;
	public String serviceID = "";
	private Calendar sendTime;
	private String sendId;

	public MmsSmilSUBMIT() {
		head = new MsgHead();
		inData = new MmsInterProtocol();
		app = new MmsAppendix();
	}

	/**
	 * The number of attachments is limited by MAX_APPENDIX, and each file's size by Config's
	 * MAX_SIZE in kilobytes. The size test is strict, so a file of exactly that many bytes is
	 * rejected.
	 */
	public void addFile(String filePath) throws Exception {
		if (app.count < Integer.parseInt(MAX_APPENDIX)) {
			FileInputStream fin = new FileInputStream(filePath);
			try {
				// The file size is taken from available(), and the bytes are read with a single
				// read call.
				if (fin.available() < Integer.parseInt(config.getMAX_SIZE()) * 1024)
				{
					app.len[app.count] = fin.available();
					app.appBuff[app.count] = new byte[app.len[app.count]];
					fin.read(app.appBuff[app.count]);
				} else {
					throw new Exception("file size was over!");
				}
			} finally {
				fin.close();
			}
			// The name and count are updated only after the read succeeds, so a failed file leaves
			// the appendix unchanged.
			app.name[app.count] = dealPathFile(filePath);
			// msgLength starts at the 387 fixed bytes and adds a 264-byte header plus the body for
			// each file. Files of 1000 and then 2000 bytes give 1651, then 3915.
			msgLength = Math.max(msgLength, 387) + 264 + app.len[app.count]; // 供发送前检查MAX_SIZE
			app.count++;
	             logger.debug("add picFile success.the FileName was:"+app.name[app.count - 1]);
		} else {
			logger.error(MAX_APPENDIX);
			throw new Exception("file num was over!");
		}
	}

	// 计算路径中文件名
	private String dealPathFile(String pathFile) {
		// Without a '/', lastIndexOf gives -1 and the whole path is kept.
		int index = pathFile.lastIndexOf("/");
		String fileName = pathFile.substring(index + 1);
		return fileName;
	}

	/**
	 * Packs each attachment into bbAppendix as type 1, length, a 256-byte name and the body. If
	 * the block exceeds the bundle's MAX_SIZE, or any exception occurs, the counts drop to 0 and
	 * the submit goes out with no attachments.
	 */
	private void addFileBuff() {
		try {
			// 每个附件: 类型(4) + 长度(4) + 文件名(256)
			int length = app.count * 264;
			// The total is 264 header bytes per file plus all bodies; two files of 1000 and 2000
			// bytes need 3528.
			for (int i = 0; i < app.count; i++) {
				length += app.len[i];
			}

			ByteBuffer bbSrc = ByteBuffer.allocate(length);
			// Smil files are written in this first pass and all other files in the second, and
			// each pass keeps the order in which files were added. The suffix runs from the last
			// dot, or is the whole name if there is no dot.
			for (int i = 0; i < app.count; i++) {
				String tail = app.name[i].substring(Math.max(app.name[i]
						.lastIndexOf("."), 0));
				// 如果是smil文件,则放在前面
				if (".smil".equals(tail)) {
					bbSrc.putInt(1);
					bbSrc.putInt(app.len[i]);
					bbSrc.put(ComFun.StringtoBytes(new byte[256],app.name[i]));
					bbSrc.put(app.appBuff[i]);
				}
			}
			for (int i = 0; i < app.count; i++) {
				String tail = app.name[i].substring(Math.max(app.name[i]
						.lastIndexOf("."), 0));
				if (!".smil".equals(tail)) {
					bbSrc.putInt(1);
					bbSrc.putInt(app.len[i]);
					bbSrc.put(ComFun.StringtoBytes(new byte[256],app.name[i]));
					bbSrc.put(app.appBuff[i]);
				}
			}
			bbSrc.flip();
			appendixLen = length;
			// The 387 fixed bytes plus the block must fit in MAX_SIZE kilobytes, which here comes
			// from the bundle rather than Config.
			if (appendixLen + 387 <= Integer.parseInt(pro.getString("MAX_SIZE")) * 1024) {
				bbAppendix = ByteBuffer.allocate(appendixLen);
				bbAppendix.put(bbSrc);
				bbAppendix.flip();
				appendixCount = app.count;
			} else {
				appendixLen = 0;
				appendixCount = 0;
			}
		} catch (Exception e) {
			appendixLen = 0;
			appendixCount = 0;
			logger.error("add file failure!!", e);
		}
	}

	public String toString() {

		// Lists only addressing and header fields, not the attachments.
		return new StringBuffer(getClass().getName()).append("@").append(
				Integer.toHexString(hashCode())).append("[").append(
				"senderAddress=").append(this.senderAddress).append(",")
				.append("to=").append(this.to).append(",").append("VASPID=")
				.append(this.VASPID).append(",").append("serviceCode=").append(
						this.serviceCode).append(",").append("deliveryReport=")
				.append(this.deliveryReport).append(",").append("subject=")
				.append(this.subject).append(",").append("contentType=")
				.append(this.contentType).append(",").append("servicID=").append(
						this.serviceID).append("]").toString();
	}
	// 将此对象转换为ByteBuffer,用于发送。
	public ByteBuffer toByteBuffer() {
		ByteBuffer bb = null;

		// A command ID that matches no case below leaves bb null.
		switch (head.commandid) {

		// Commands 0x00000001 and 0x80000002 are bare 12-byte messages: length, command ID and
		// sequence number.
		case 0x00000001:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12);
			bb.putInt(0x00000001);
			bb.putInt(head.seqno);
			bb.flip();
			break;

		case 0x80000002:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12);
			bb.putInt(0x80000002);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		
		// mms submit
		case 0x00000006:
        // addFileBuff runs on each serialization and rebuilds bbAppendix, whose position the put
        // below moves to its end. This lets the same object be serialized again.
        addFileBuff();
		// 387 is the sum of the fixed parts written below: a 12-byte header, 79 bytes of gateway
		// fields, then the submit fields and the 4-byte attachment count.
		msgLength = 387 + appendixLen;
			bb = ByteBuffer.allocate(msgLength); // 加上head

			/////////////////////.GW Protocol Header.///////////////////////

			bb.putInt(msgLength); // 加上head
			// head.len and head.commandid are updated to match what was written.
			head.len = msgLength;
			bb.putInt(0x00000006); //消息命令字
			head.commandid = 0x00000006;
			bb.putInt(head.getSeqno());

			bb.put(ComFun.StringtoBytes(new byte[8],inData.GWID)); //GWID

			bb.put(ComFun.StringtoBytes(new byte[8],serviceID)); //业务ID，GW提供
			bb.put(ComFun.StringtoBytes(new byte[8],inData.Priority)); //消息优先级
			bb.put(ComFun.StringtoBytes(new byte[25],inData.MessageID)); //行业网关产生的消息的唯一标识
			bb.put(ComFun.StringtoBytes(new byte[30],inData.TransactionID)); //行业网关编码
			
			bb.put(ComFun.StringtoBytes(new byte[10],version)); //协议版本与协议命令版本号
			bb.put(ComFun.StringtoBytes(new byte[10],VASPID)); //企业代码，GW提供
 			bb.put(ComFun.StringtoBytes(new byte[32],senderAddress)); //发送消息原号码

			bb.put(ComFun.StringtoBytes(new byte[32],to)); //消息接收号码

			bb.put(ComFun.StringtoBytes(new byte[10],serviceCode)); //业务代码，GW提供

			bb.putInt(deliveryReport?1:0); //消息是否需要发送状态报告

			bb.put(ComFun.StringtoBytes(new byte[120],subject)); //消息主题

			bb.putInt(chargedParty); //彩信计费方

			bb.put(ComFun.StringtoBytes(new byte[21],chargedPartyID)); //彩信付费号码

			bb.putInt(contentType); //彩信类型

			bb.put(ComFun.StringtoBytes(new byte[20],linkedID)); //电子名片

			bb.put(ComFun.StringtoBytes(new byte[20],deviceID)); //设备型号

			bb.put(ComFun.StringtoBytes(new byte[5],appName)); //彩信内容

			bb.putInt(appendixCount); //附件个数

			// When addFileBuff dropped the attachments, the count written is 0 and nothing follows
			// it.
			if (appendixCount > 0) {
				bb.put(bbAppendix); //附件内容
			}
			bb.flip();
			break;

		case 0x00000002:
			// The active test message is built by ACTIVETEST rather than here.
			ACTIVETEST activeTest = new ACTIVETEST();
			bb = activeTest.getNextActiveTest();
			break;

		case 0x80000007:
			// A 21-byte reply: the 12-byte header, one zero byte and eight zero bytes.
			bb = ByteBuffer.allocate(21);
			bb.putInt(21); // length（整个消息长度）
			bb.putInt(0x80000007); // 命令ID号
			bb.putInt(head.seqno); // 消息的序列号
			
			bb.put((byte) 0); //绑定类型
			bb.put(new byte[8]); //业务代码
			bb.flip();
			break;
		}

		return bb;
	}

	/**
	 * Returns the live appendix, so changes made to it are picked up by the next addFileBuff.
	 */
	public MmsAppendix getApp() {
		return app;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appname) {
		appName = appname;
	}

	public int getChargedParty() {
		return chargedParty;
	}

	public void setChargedParty(int chargedParty) {
		this.chargedParty = chargedParty;
	}

	public String getChargedPartyID() {
		return chargedPartyID;
	}

	public void setChargedPartyID(String chargedPartyID) {
		this.chargedPartyID = chargedPartyID;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public boolean isDeliveryReport() {
		return deliveryReport;
	}

	public void setDeliveryReport(boolean deliveryReport) {
		this.deliveryReport = deliveryReport;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public MsgHead getHead() {
		return head;
	}

	public void setHead(MsgHead head) {
		this.head = head;
	}

	public MmsInterProtocol getInData() {
		return inData;
	}

	public void setInData(MmsInterProtocol inData) {
		this.inData = inData;
	}

	public String getLinkedID() {
		return linkedID;
	}

	public void setLinkedID(String linkedID) {
		this.linkedID = linkedID;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getVASPID() {
		return VASPID;
	}

	public void setVASPID(String vaspid) {
		VASPID = vaspid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int msgLength) {
		this.msgLength = msgLength;
	}

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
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
