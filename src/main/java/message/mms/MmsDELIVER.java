/*
 * Decodes one MMS deliver message from a ByteBuffer of fixed-width, NUL-padded fields into public
 * fields and an MmsInterProtocol record, keeping the trailing body as raw bytes. getFile then
 * splits that body into named files under a directory. toDELIVER has to run first (or the setters
 * be used), because it fills inData and buff, which getMessageID and getFile read; the remaining
 * getters and setters just expose the fields.
 */
package message.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import message.MsgHead;

import org.apache.log4j.Logger;

public class MmsDELIVER {

	private  static Logger logger = Logger.getLogger(MmsDELIVER.class);
	public MsgHead head;
	/**
	 * Shared with callers through getInData; getMessageID throws NullPointerException until
	 * toDELIVER or setInData has set it.
	 */
	public MmsInterProtocol inData;
	public String version = "";
	public String senderAddress = "";
	public String to; // 32
	public int isReport = 0;
	public String subject = "";
	public String ReplyCharging;
	public String ReplyChargingID = "";
	public String MMSRelayServerID = "";
	public String ariveTime;
	public int contentType = 0;
	/**
	 * Body bytes that follow the fixed fields; getFile parses them as a file package.
	 */
	public byte[] buff;
	public String linkedID;
	public String TimeStamp;

	/**
	 * Reads fields strictly in wire order, so adding or resizing one shifts every later field. The
	 * fixed fields read here take 379 bytes, and the body length is taken as len minus 391.
	 * Returns this, filled in.
	 */
	public MmsDELIVER toDELIVER(ByteBuffer bb,int len){
		MmsInterProtocol inData = new MmsInterProtocol();
		byte[] szGWID = new byte[8];
		bb.get(szGWID);
		// new String uses the platform default charset, and replaceAll drops every NUL, not just
		// trailing padding.
		inData.GWID = new String(szGWID).replaceAll("\0", "");
		
		byte[] szServiceID = new byte[8];
		bb.get(szServiceID);
		inData.ServiceId = new String(szServiceID).replaceAll("\0", "");
		
		byte[] szPriority = new byte[8];
		bb.get(szPriority);
		inData.Priority = new String(szPriority).replaceAll("\0", "");
		
		byte[] szMessageID = new byte[25];
		bb.get(szMessageID);
		inData.MessageID = new String(szMessageID).replaceAll("\0", "");
		// For reports the ID becomes the hex of the first two big-endian ints of the 25 raw bytes,
		// e.g. 00 00 00 01 00 00 00 0a gives "1" + "a" = "1a", since toHexString drops leading
		// zeros.
		ByteBuffer messageID = ByteBuffer.allocate(25);
		messageID.put(szMessageID);
		messageID.flip();
		int msgid1 = messageID.getInt();
		int msgid2 = messageID.getInt();
		String msgid = Integer.toHexString(msgid1) + Integer.toHexString(msgid2);
		
		byte[] szTransactionID = new byte[30];
		bb.get(szTransactionID);
		inData.TransactionID = new String(szTransactionID).replaceAll("\0", "");
		
		// This is the same object later edited when isReport is 1, so the hex ID replaces the text
		// ID seen by getMessageID.
		this.setInData(inData);
		
		byte[] szversion = new byte[10];
		bb.get(szversion);
		this.version = new String(szversion).replaceAll("\0", "");
		
		byte[] szsenderAddress = new byte[32];
		bb.get(szsenderAddress);
		this.senderAddress = new String(szsenderAddress).replaceAll("\0", "");
		
		byte[] szto = new byte[32];
		bb.get(szto);
		this.to = new String(szto).replaceAll("\0", "");
		
		this.isReport = bb.getInt();
		if(isReport == 1){
			inData.MessageID = msgid;
		}
		
		byte[] szsubject = new byte[120];
		bb.get(szsubject);
		this.subject = new String(szsubject).replaceAll("\0", "");
		
		byte[] szReplyCharging = new byte[6];
		bb.get(szReplyCharging);
		this.ReplyCharging = new String(szReplyCharging).replaceAll("\0", "");
		
		byte[] szReplyChargingID = new byte[32];
		bb.get(szReplyChargingID);
		this.ReplyChargingID = new String(szReplyChargingID).replaceAll("\0", "");
		
		byte[] szMMSRelayServerID = new byte[10];
		bb.get(szMMSRelayServerID);
		this.MMSRelayServerID = new String(szMMSRelayServerID).replaceAll("\0", "");
		
		this.contentType = bb.getInt();
		
		byte[] szlinkedID = new byte[20];
		bb.get(szlinkedID);
		this.linkedID = new String(szlinkedID).replaceAll("\0", "");
		
		byte[] szTimeStamp = new byte[30];
		bb.get(szTimeStamp);
		this.TimeStamp = new String(szTimeStamp).replaceAll("\0", "");
		
		// Example: len 1391 leaves 1000 body bytes. A len below 391 throws
		// NegativeArraySizeException, and a buffer shorter than the body throws
		// BufferUnderflowException.
		int fileLen = len - 391;
		byte[] fileB = new byte[fileLen];
		bb.get(fileB);
		
		this.buff = fileB;
		return this;
	}
	
	public String getMessageID(){
		return this.inData.MessageID;
	}
	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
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

	public int getIsReport() {
		return isReport;
	}

	public void setIsReport(int isReport) {
		this.isReport = isReport;
	}

	public String getLinkedID() {
		return linkedID;
	}

	public void setLinkedID(String linkedID) {
		this.linkedID = linkedID;
	}

	public String getMMSRelayServerID() {
		return MMSRelayServerID;
	}

	public void setMMSRelayServerID(String relayServerID) {
		MMSRelayServerID = relayServerID;
	}

	public String getReplyCharging() {
		return ReplyCharging;
	}

	public void setReplyCharging(String replyCharging) {
		ReplyCharging = replyCharging;
	}

	public String getReplyChargingID() {
		return ReplyChargingID;
	}

	public void setReplyChargingID(String replyChargingID) {
		ReplyChargingID = replyChargingID;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTimeStamp() {
		return TimeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		TimeStamp = timeStamp;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAriveTime() {
		return ariveTime;
	}

	public void setAriveTime(String ariveTime) {
		this.ariveTime = ariveTime;
	}

	/**
	 * Creates filePath and writes each packaged file into it. Returns false if anything throws,
	 * e.g. a null buff or a short package, after logging; files already written stay on disk.
	 */
	public boolean getFile(String filePath){
		logger.debug("bengin make file .");
		boolean dealFlag = true;
		try {
			File f = new File(filePath);
			f.mkdirs();
			byte[] b = this.getBuff();
			logger.debug("recv filepakage num:" + b.length);
			ByteBuffer bb = ByteBuffer.allocate(b.length);
			bb.put(b);
			bb.flip();
			// Layout, big-endian: a file count, then per file an int, a length int and a 256-byte
			// name, then all file bodies in the same order.
			int fileNum = bb.getInt();//文件数量
			logger.debug("recv total file num:" + fileNum);
			int[] fileLen = new int[fileNum];
			String[] fileName = new String[fileNum];
			int i =0;
			for(i=0;i<fileNum;i++){
				bb.getInt(); // unused field
				fileLen[i] = bb.getInt();//文件长度
				byte[] bName = new byte[256];
				bb.get(bName);
				String fileNameT = new String(bName).replaceAll("\0", "").trim();//文件名
				// Takes the part after the last slash or backslash, e.g. "dir\\x.y.gif" gives
				// "x.y.gif".
				int tempPos = Math.max(fileNameT.lastIndexOf("/"), fileNameT.lastIndexOf("\\"));
				logger.debug("tempPos:" + tempPos );
				if(tempPos == -1){
					//文件名中无路径信息
					fileName[i] = fileNameT;
				}else {
					//剥出文件名
					fileNameT = fileNameT.substring(tempPos+1);
				}
				// With no dot or one dot, first and last indexes match and the name is kept.
				// Otherwise everything through the first dot is dropped: "x.y.gif" becomes
				// "y.gif".
				tempPos = fileNameT.indexOf(".");
				if(tempPos == fileNameT.lastIndexOf(".")){
					fileName[i] = fileNameT;
				}else {
					//剥出文件名
					fileName[i] = fileNameT.substring(tempPos+1);
				}
				
				logger.debug("recv fileName was:"+fileName[i]);
			}
			
			for(i=0;i<fileNum;i++){
				byte[] bFile = new byte[fileLen[i]];
				bb.get(bFile);
				// Two entries that reduce to the same name write to one path, so the later one
				// replaces the earlier.
				FileOutputStream fout = new FileOutputStream(new File(filePath + "/" + fileName[i]));
				try {
					fout.write(bFile);
					fout.flush();
				} finally {
					fout.close();
				}
				logger.debug("make file:" + filePath + "/" +fileName[i]);
			}
		} catch (Exception e) {
			logger.error(this,e);
			dealFlag = false;
		}
		
		return dealFlag;
	}
	public  byte[] getBuff() {
		return buff;
	}

	public void setBuff(byte[] buff) {
		this.buff = buff;
	}
}
