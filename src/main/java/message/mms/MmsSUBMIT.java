/*
 * Builds an MMS submit packet from up to MAX_APPENDIX frames, each holding an optional picture,
 * text and audio file. addFile reads the files into the MmsAppendix in app. makeSmil renames them,
 * packs each into a record of a 4-byte 1, a 4-byte length, a 256-byte name and the data, and puts
 * a generated SMIL layout record in front. toByteBuffer, for command id 6, calls makeSmil itself
 * and writes the fixed fields followed by those records. All addFile calls must therefore come
 * before serializing. msgLength is shared: addFile keeps a running size estimate in it, and
 * toByteBuffer overwrites it with the real packet size.
 */
package message.mms;

import common.ComFun;
import common.Config;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import message.ACTIVETEST;
import message.MsgHead;

import org.apache.log4j.Logger;

public class MmsSUBMIT {

	private static Logger logger = Logger.getLogger(MmsSUBMIT.class);

	private static Config config = Config.getInstance();

	/**
	 * Read once when the class loads; addFile parses it on every call and compares it with the
	 * number of frames added so far, not with the number of files.
	 */
	private static String MAX_APPENDIX = config.getMAX_APPENDIX(); // 最大文件数

	public MsgHead head;

	
	public MmsInterProtocol inData;

	public String version = "";

	
	public String VASPID = "";

	
	public String senderAddress = "";

	
	public String to = "";

	
	public String serviceCode = "001"; // 业务代码

	
	public boolean deliveryReport;

	
	public String subject = "";

	
	public int chargedParty;

	
	public String chargedPartyID = "";

	
	public int contentType;

	
	public String linkedID = "";

	
	public String deviceID = "";

	
	public String appName = "";

	
	/**
	 * Row i of its arrays is frame i; column 0 holds the picture, 1 the text and 2 the audio, and
	 * a length of 0 marks an empty slot.
	 */
	private MmsAppendix app;// 文件内容

	
	public int resendTimes = 0; // 重发次数

	
	/**
	 * Total bytes of all attachment records, SMIL included, set by makeSmil; it is 0 when building
	 * failed or the size limit was exceeded.
	 */
	public int appendixLen = 0;

	
	public ByteBuffer bbAppendix = null;

	/**
	 * Counts the media files plus one for the SMIL record, or 0 when there are no usable
	 * attachments.
	 */
	public int appendixCount = 0;

	public int msgLength = 0; // 彩信包长度，包含了附件长度

	public String serviceID = "";

	private Calendar sendTime;

	private String sendId;

	public MmsSUBMIT() {
		head = new MsgHead();
		inData = new MmsInterProtocol();
		app = new MmsAppendix();
	}

	/**
	 * 增加彩信文件
	 * 
	 * @param picFile
	 *            String
	 * @param txtFile
	 *            String
	 * @param midFile
	 *            String
	 * @param frame
	 *            String
	 * @throws Exception
	 */
	public void addFile(String picFile, String txtFile, String midFile,
			String frame) throws Exception {
		// The check comes before any file is read, so a rejected call leaves app untouched.
		if (app.count >= Integer.parseInt(MAX_APPENDIX)) {
			logger.error(MAX_APPENDIX);
			throw new Exception("file num was over!");
		}
		// An empty name skips this slot; a null name would throw here instead.
		if (!"".equals(picFile)) {
			// Takes the text after the last dot; a name without a dot yields the whole name.
			String picFileT = picFile.substring(picFile.lastIndexOf(".") + 1);
			if ("jpg".equalsIgnoreCase(picFileT)
					|| "gif".equalsIgnoreCase(picFileT)) {
				FileInputStream fin = new FileInputStream(picFile);
				// The limit is MAX_SIZE kilobytes, exclusive: with MAX_SIZE 50 a file must be
				// under 51200 bytes.
				if (fin.available() < Integer.parseInt(config.getMAX_SIZE()) * 1024) {
					// The buffer size comes from available(), and a single read fills it.
					app.len2[app.count][0] = fin.available();
					app.appBuff2[app.count][0] = new byte[app.len2[app.count][0]];
					fin.read(app.appBuff2[app.count][0]);
				} else {
					fin.close();
					throw new Exception("picFile file size was over!");
				}
				fin.close();
			} else {
				throw new Exception("picFile file type error!");
			}
			app.name2[app.count][0] = picFile; // 文件名
			logger.debug(new StringBuffer(
					"add picFile success.the FileName was:").append(
					app.name2[app.count][0]).toString());
		}
		if (!"".equals(txtFile)) {
			String txtFileT = txtFile.substring(txtFile.lastIndexOf(".") + 1);
			if ("txt".equalsIgnoreCase(txtFileT)) {
				FileInputStream fin = new FileInputStream(txtFile);
				if (fin.available() < Integer.parseInt(config.getMAX_SIZE()) * 1024) {
					app.len2[app.count][1] = fin.available();
					app.appBuff2[app.count][1] = new byte[app.len2[app.count][1]];
					fin.read(app.appBuff2[app.count][1]);
				} else {
					fin.close();
					throw new Exception("txtFile file size was over!");
				}
				fin.close();
			} else {
				throw new Exception("txtFile file type error!");
			}
			app.name2[app.count][1] = txtFile; // 文件名
			logger.debug(new StringBuffer(
					"add txtFile success.the FileName was:").append(
					app.name2[app.count][1]).toString());
		}
		if (!"".equals(midFile)) {
			String midFileT = midFile.substring(midFile.lastIndexOf(".") + 1);
			if ("mid".equalsIgnoreCase(midFileT)
					|| "mp3".equalsIgnoreCase(midFileT)
					|| "amr".equalsIgnoreCase(midFileT)) {
				FileInputStream fin = new FileInputStream(midFile);
				if (fin.available() < Integer.parseInt(config.getMAX_SIZE()) * 1024) {
					app.len2[app.count][2] = fin.available();
					app.appBuff2[app.count][2] = new byte[app.len2[app.count][2]];
					fin.read(app.appBuff2[app.count][2]);
				} else {
					fin.close();
					throw new Exception("midFile file size was over!");
				}
				fin.close();
			} else {
				throw new Exception("midFile file type error!");
			}
			app.name2[app.count][2] = midFile; // 文件名
			logger.debug(new StringBuffer(
					"add txtFile success.the FileName was:").append(
					app.name2[app.count][2]).toString());
		}

		// Stored verbatim and later written as the dur attribute of this frame's par element.
		app.frame[app.count] = frame;
		for (int i = 0; i < 3; i++) { // 供发送前检查MAX_SIZE，smil文件内容不计
			// Example: a first file of 1000 bytes gives max(0, 651) + 264 + 1000 = 1915; a second
			// of 500 gives 1915 + 264 + 500 = 2679, so 651 is only a floor applied once.
			if (app.len2[app.count][i] != 0) {
				msgLength = Math.max(msgLength, 387 + 264) + 264 + app.len2[app.count][i];
			}
		}
		// Advancing count last means every slot write above goes to the new frame's row.
		app.count++;
	}

	public void makeSmil() {// 添加一个smil文件到彩信中，根据每帧的set情况制作smil文件
		// The SMIL record always gets index 1 in its generated name, whatever the frame count.
		String strSmilFile = makeFileName(1, ".smil");
		try {
			StringBuffer stbSmil = new StringBuffer(
					"<smil>\r\n<head>\r\n");
			stbSmil.append("\t<meta name=\"title\" content=\"mms\" />\r\n");
			stbSmil
					.append("\t<meta name=\"author\" content=\"mmsuser\" />\r\n");
			stbSmil.append("\t<layout>\r\n");
			stbSmil
					.append("\t\t<root-layout width=\"352\" height=\"144\" />\r\n");
			stbSmil
					.append("\t\t<region id=\"Image\" width=\"176\" height=\"144\" left=\"0\" top=\"0\" />\r\n");
			stbSmil
					.append("\t\t<region id=\"Text\" width=\"176\" height=\"144\" left=\"176\" top=\"0\" fit=\"scroll\"/>\r\n");
			stbSmil.append("\t</layout>\r\n");

			stbSmil.append("</head>\r\n");
			stbSmil.append("<body>\r\n\t");

			// The first pass sizes the buffer exactly, 264 bytes of record header plus the data
			// per non-empty slot, so the puts below cannot overflow.
			int length = 0; // 记录所有附件的预估长度。为分配ByteBuffer做准备
			int fileNum = 0;
			for (int i = 0; i < app.count; i++) {
				if (app.len2[i][0] != 0) {
					length = length + 264 + app.len2[i][0];
					fileNum++;
				}
				if (app.len2[i][1] != 0) {
					length = length + 264 + app.len2[i][1];
					fileNum++;
				}
				if (app.len2[i][2] != 0) {
					length = length + 264 + app.len2[i][2];
					fileNum++;
				}
			}
			logger.debug(new StringBuffer("totalFileLen=n*(headLen+buff)=")
					.append(length).toString());
			ByteBuffer bbSrc = ByteBuffer.allocate(length);
			for (int i = 0; i < app.count; i++) {
				if (app.len2[i][0] != 0) {
					bbSrc.putInt(1);
					bbSrc.putInt(app.len2[i][0]);
					String tail = app.name2[i][0].substring(app.name2[i][0]
							.lastIndexOf("."));
					// Each file is renamed to a generated name that keeps its extension, and name2
					// is overwritten so the SMIL tags below refer to the names written into the
					// records.
					String tempName = makeFileName(i, tail);
					app.name2[i][0] = tempName;
					// The name field is a fixed 256-byte block, which with the two ints makes up
					// the 264-byte record header.
					bbSrc.put(ComFun.StringtoBytes(new byte[256], tempName));
					bbSrc.put(app.appBuff2[i][0]);
				}
				if (app.len2[i][1] != 0) {
					bbSrc.putInt(1);
					bbSrc.putInt(app.len2[i][1]);
					String tail = app.name2[i][1].substring(app.name2[i][1]
							.lastIndexOf("."));
					String tempName = makeFileName(i, tail);
					app.name2[i][1] = tempName;
					bbSrc.put(ComFun.StringtoBytes(new byte[256], tempName));
					bbSrc.put(app.appBuff2[i][1]);
				}
				if (app.len2[i][2] != 0) {
					bbSrc.putInt(1);
					bbSrc.putInt(app.len2[i][2]);
					String tail = app.name2[i][2].substring(app.name2[i][2]
							.lastIndexOf("."));
					String tempName = makeFileName(i, tail);
					app.name2[i][2] = tempName;
					bbSrc.put(ComFun.StringtoBytes(new byte[256], tempName));
					bbSrc.put(app.appBuff2[i][2]);
				}
			}
			// Flipped so the later put into bbAppendix copies from the start up to the written
			// end.
			bbSrc.flip();
			logger.debug(new StringBuffer("附件长度").append(bbSrc.capacity())
					.toString());

			for (int i = 0; i < app.count; i++) {
				String picName, txtName, midName;
				// Unfilled slots are null in name2 and become empty strings, so their tags are
				// skipped.
				picName = app.name2[i][0] == null ? "" : app.name2[i][0];
				txtName = app.name2[i][1] == null ? "" : app.name2[i][1];
				midName = app.name2[i][2] == null ? "" : app.name2[i][2];
				String frame = app.frame[i];
				stbSmil.append(new StringBuffer("<par dur=\"").append(frame)
						.append("\">\n\t").toString());
				if (!"".equals(picName.trim()))
					stbSmil.append(new StringBuffer("<img src=\"").append(
							picName).append("\" region=\"Image\"  />\n\t")
							.toString());
				if (!"".equals(txtName.trim()))
					stbSmil.append(new StringBuffer("<text src=\"").append(
							txtName).append("\" region=\"Text\" />\n\t")
							.toString());
				if (!"".equals(midName.trim()))
					stbSmil.append(new StringBuffer("<audio src=\"").append(
							midName).append("\" repeat=\"indefinite\" /> \n\t")
							.toString());
				stbSmil.append("</par>\n");
			}
			stbSmil.append("</body></smil>");

			// The SMIL text is encoded as GBK, and len is the encoded byte count, not the
			// character count.
			byte[] smil_b = stbSmil.toString().getBytes("GBK");
			int len = smil_b.length;
			// Adds the SMIL record so that appendixLen covers every record that will be written.
			length = length + 264 + len;
			ByteBuffer bbSmil = ByteBuffer.allocate(264 + len); // SMIL文件信息
			bbSmil.putInt(1);
			bbSmil.putInt(len);
			bbSmil.put(ComFun.StringtoBytes(new byte[256], strSmilFile));
			bbSmil.put(smil_b);
			bbSmil.flip();

			appendixLen = length;
			logger.debug(new StringBuffer("smil 附件的长度：").append(
					bbSmil.capacity()).append(",附件体长度：").append(appendixLen)
					.toString());

			// The 387 bytes are the fixed part written by toByteBuffer; with MAX_SIZE 100 the
			// records may total at most 102400 - 387 = 102013 bytes.
			if (appendixLen + 387 <= Integer.parseInt(config.getMAX_SIZE()) * 1024) { // 信息体387基本长度
				bbAppendix = ByteBuffer.allocate(appendixLen);
				// SMIL goes first, then the media records in frame and slot order.
				bbAppendix.put(bbSmil);
				bbAppendix.put(bbSrc);
				bbAppendix.flip();
				appendixCount = fileNum + 1; // 附件数目
				logger.debug(new StringBuffer("fileTotalNum was:").append(
						appendixCount).toString());
			} else {
				// Over the limit the message is still sent, but with no attachments.
				appendixLen = 0;
				appendixCount = 0;
			}
		} catch (Exception e) {
			appendixLen = 0; // 附件出错，清空附件内容，附件个数置0
			appendixCount = 0;
			logger.error("make smil file failure!!", e);
		}
	}

	/**
	 * Builds a yyMMddHHmmss timestamp, a random 0..9999 without padding, an underscore, the index
	 * and the tail; for index 0, tail ".jpg" and random 42 the name is the 12 digits followed by
	 * "42_0.jpg". Every slot of one frame gets the same index, so only the random part tells them
	 * apart within a second.
	 */
	public String makeFileName(int i, String tail) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String timeStr = sdf.format(new Date());
		Random rd = new Random();
		String nameRandom = Integer.toString(rd.nextInt(10000));
		String nameTotal = new StringBuffer(timeStr).append(nameRandom).append(
				"_").append(i).append(tail).toString();
		return nameTotal;
	}

	/**
	 * Lists only the addressing and content fields; attachments and inData are left out.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName()).append("@").append(
				Integer.toHexString(hashCode())).append("[");

		sb.append("senderAddress=").append(senderAddress).append(",").append(
				"to=").append(to).append(",");

		sb.append("VASPID=").append(VASPID).append(",").append("serviceCode=")
				.append(serviceCode).append(",").append("deliveryReport=")
				.append(deliveryReport).append(",").append("subject=").append(
						subject).append(",");

		sb.append("contentType=").append(contentType);
		sb.append(",").append("servicID=").append(serviceID);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Returns a buffer already flipped for reading, or null when head.commandid matches no case.
	 */
	public ByteBuffer toByteBuffer() {
		ByteBuffer bb = null;
		switch (head.commandid) {
		// Each fixed reply is a 4-byte total length, the command id and the echoed sequence
		// number.
		case 0x80000002:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12);
			bb.putInt(0x80000002);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		case 0x80000007:
			// After the 12 header bytes come a zero byte and eight zero bytes, 21 in total.
			bb = ByteBuffer.allocate(21);
			bb.putInt(21);
			bb.putInt(0x80000007);
			bb.putInt(head.seqno);
			bb.put((byte) 0);
			bb.put(new byte[8]);
			bb.flip();
			break;
		case 1:
			bb = ByteBuffer.allocate(12);
			bb.putInt(12);
			bb.putInt(1);
			bb.putInt(head.seqno);
			bb.flip();
			break;
		case 2: // 激活测试
			// The active-test packet is built entirely by ACTIVETEST and does not use head.seqno.
			ACTIVETEST activeTest = new ACTIVETEST();
			bb = activeTest.getNextActiveTest();
			break;
		case 6:

			// Rebuilding here regenerates file names and bbAppendix on every call, so repeated
			// serialization does not reuse a consumed buffer.
			makeSmil(); // 这里根据数据重新制作smil文件
			// The fixed fields below sum to 387 bytes when each ComFun.StringtoBytes result keeps
			// the length of the array passed in.
			msgLength = 387 + appendixLen; // 设置信息体长度
			bb = ByteBuffer.allocate(msgLength); // 重新分配bb空间
			bb.putInt(msgLength);
			// head is kept in step with the bytes written so that later readers of head see the
			// real length and command.
			head.len = msgLength;
			bb.putInt(6);
			head.commandid = 6;
			bb.putInt(head.getSeqno());

			bb.put(ComFun.StringtoBytes(new byte[8], inData.GWID));
			bb.put(ComFun.StringtoBytes(new byte[8], serviceID));
			bb.put(ComFun.StringtoBytes(new byte[8], inData.Priority));
			bb.put(ComFun.StringtoBytes(new byte[25], inData.MessageID));
			bb.put(ComFun.StringtoBytes(new byte[30], inData.TransactionID));
			bb.put(ComFun.StringtoBytes(new byte[10], version));
			bb.put(ComFun.StringtoBytes(new byte[10], VASPID));
			bb.put(ComFun.StringtoBytes(new byte[32], senderAddress));
			bb.put(ComFun.StringtoBytes(new byte[32], to));
			bb.put(ComFun.StringtoBytes(new byte[10], serviceCode));
			// The boolean is sent as a 4-byte int, 1 or 0.
			bb.putInt(deliveryReport ? 1 : 0);
			bb.put(ComFun.StringtoBytes(new byte[120], subject));
			bb.putInt(chargedParty);
			bb.put(ComFun.StringtoBytes(new byte[21], chargedPartyID));
			bb.putInt(contentType);
			bb.put(ComFun.StringtoBytes(new byte[20], linkedID));
			bb.put(ComFun.StringtoBytes(new byte[20], deviceID));
			bb.put(ComFun.StringtoBytes(new byte[5], appName));

			// Written even when 0, so the fixed part is always 387 bytes.
			bb.putInt(appendixCount);
			// With no attachments the buffer has exactly the 387 fixed bytes, since makeSmil left
			// appendixLen at 0.
			if (appendixCount > 0) {
				bb.put(bbAppendix);
			}
			bb.flip();
			logger.debug(new StringBuffer("附件包长度：").append(bb.capacity())
					.toString());
			break;
		}
		return bb;
	}

	/**
	 * Returns the live appendix object, so changes through it affect what makeSmil builds.
	 */
	public MmsAppendix getApp() {
		return app;
	}

	/**
	 * @return Returns the appName.
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appname
	 *            The appName to set.
	 */
	public void setAppName(String appname) {
		appName = appname;
	}

	/**
	 * @return Returns the chargedParty.
	 */
	public int getChargedParty() {
		return chargedParty;
	}

	/**
	 * @param chargedParty
	 *            The chargedParty to set.
	 */
	public void setChargedParty(int chargedParty) {
		this.chargedParty = chargedParty;
	}

	/**
	 * @return Returns the chargedPartyID.
	 */
	public String getChargedPartyID() {
		return chargedPartyID;
	}

	/**
	 * @param chargedPartyID
	 *            The chargedPartyID to set.
	 */
	public void setChargedPartyID(String chargedPartyID) {
		this.chargedPartyID = chargedPartyID;
	}

	/**
	 * @return Returns the contentType.
	 */
	public int getContentType() {
		return contentType;
	}

	/**
	 * @param contentType
	 *            The contentType to set.
	 */
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return Returns the deliveryReport.
	 */
	public boolean isDeliveryReport() {
		return deliveryReport;
	}

	/**
	 * @param deliveryReport
	 *            The deliveryReport to set.
	 */
	public void setDeliveryReport(boolean deliveryReport) {
		this.deliveryReport = deliveryReport;
	}

	/**
	 * @return Returns the deviceID.
	 */
	public String getDeviceID() {
		return deviceID;
	}

	/**
	 * @param deviceID
	 *            The deviceID to set.
	 */
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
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
	public MmsInterProtocol getInData() {
		return inData;
	}

	/**
	 * @param inData
	 *            The inData to set.
	 */
	public void setInData(MmsInterProtocol inData) {
		this.inData = inData;
	}

	/**
	 * @return Returns the linkedID.
	 */
	public String getLinkedID() {
		return linkedID;
	}

	/**
	 * @param linkedID
	 *            The linkedID to set.
	 */
	public void setLinkedID(String linkedID) {
		this.linkedID = linkedID;
	}

	/**
	 * @return Returns the senderAddress.
	 */
	public String getSenderAddress() {
		return senderAddress;
	}

	/**
	 * @param senderAddress
	 *            The senderAddress to set.
	 */
	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	/**
	 * @return Returns the serviceCode.
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * @param serviceCode
	 *            The serviceCode to set.
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * @return Returns the subject.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            The subject to set.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return Returns the to.
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @param to
	 *            The to to set.
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * @return Returns the VASPID.
	 */
	public String getVASPID() {
		return VASPID;
	}

	/**
	 * @param vaspid
	 *            The VASPID to set.
	 */
	public void setVASPID(String vaspid) {
		VASPID = vaspid;
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public int getMsgLength() {
		return msgLength;
	}

	/**
	 * A value set here is replaced when toByteBuffer serializes command id 6.
	 */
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

	/**
	 * Only stored and returned here; no method of this class reads it.
	 */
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
