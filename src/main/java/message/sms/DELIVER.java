/*
 * Reads an incoming short-message delivery from a ByteBuffer into this object's fields, then
 * exposes them through getters and setters. toDELIVER reads fixed-width fields in order: first the
 * protocol header into an InterProtocol, then the message fields. It then takes one of two paths.
 * When MsgId is 0x1000000 it reads a status-report layout. Otherwise it reads msgLength content
 * bytes, checks for a long-message header and decodes the text by msgFmt through decodeString.
 * getMsgFlag reads inData, so it needs toDELIVER or setInData called first.
 */
package message.sms;

import java.nio.ByteBuffer;

import message.ACTIVETEST;
import message.MsgHead;

import org.apache.log4j.Logger;

public class DELIVER {
    /**
     * Static so the static decodeString can log its decoding failures.
     */
    private static  Logger logger =
    Logger.getLogger(DELIVER.class);
    // 以下是消息头。
    protected MsgHead head;
    /**
     * Replaced with a fresh object on every toDELIVER call.
     */
    protected InterProtocol inData;

    // 以下是消息内容。
    protected String destID = "";
    protected String serviceID = "";
    protected byte msgFmt;
    protected String srcID = "";
    protected byte srcType = 0;
    protected int msgLength;
    protected String msgContent = "";
    protected String linkID = "0";
    protected String  ariveTime = "";

    protected int messageType = 0; //消息类型
    protected byte reportState;
    protected byte errorCode;
    protected String reserve = "";

    /**
     * This and the next three fields are assigned only by toDELIVER when a long-message header
     * matches, or by their setters.
     */
    private boolean isLongFlag = false ;

    private int msgNum = 0;

    private int totalNum = 0;

    private String longSmsId = "";

    private byte[] longHead;

    public String toString() {
         return super.toString()
                      + "[" +
                      "destID=" + destID + "," +
                      "serviceID=" + serviceID + "," +
                      "msgFmt=" + msgFmt + "," +
                      "srcID=" + srcID + "," +
                      "srcType=" + srcType + "," +
                      "msgLength=" + msgLength + "," +
                      "msgContent=" + msgContent + "," +
                      "linkID=" + linkID + "," +
                      "messageType=" + messageType + "," +
                      "State=" + reportState + "," +
                      "ErrorCode=" + errorCode + "," +
                      "Reserve=" + reserve + "," +
                      "ariveTime=" + ariveTime + "]";
     }

    /**
     * 将ByteBuffer的值提取到DELIVER中。
     * @param bb
     * @return DELIVER
     */
    public DELIVER toDELIVER(ByteBuffer bb) {
      // 提取消息协议的内容。
      InterProtocol inData = new InterProtocol();
      // The header takes 32 bytes: 8 for GWID, 8 for ServiceId, two 4-byte ints and 8 for UMsgID.
      // Each string is NUL-padded, and replaceAll strips the padding after decoding with the
      // platform charset.
      byte[] szGWID = new byte[8];
      bb.get(szGWID);
      inData.GWID = new String(szGWID).replaceAll("\0","");
      byte[] szServiceID = new byte[8];
      bb.get(szServiceID);
      inData.ServiceId = new String(szServiceID).replaceAll("\0","");
      inData.Priority = bb.getInt();
      inData.MsgId = bb.getInt();
      logger.debug("msgId:"+inData.MsgId +" ServiceId:"+ inData.ServiceId);
      byte[] szUMsgID = new byte[8];
      bb.get(szUMsgID);
      inData.UMsgID = new String(szUMsgID).replaceAll("\0","");
      // 设置消息协议。
      setInData(inData);

      // 提取消息的内容。
      byte[] szDestID = new byte[21];
      // Message fields follow at fixed widths (21, 10, 1, 32, 1, 1 bytes), so the read order must
      // match the wire layout exactly.
      bb.get(szDestID);
      destID = new String(szDestID).replaceAll("\0","");
      byte[] szGWServiceID = new byte[10];
      bb.get(szGWServiceID);
      serviceID = new String(szGWServiceID).replaceAll("\0","");
      msgFmt = bb.get();
      byte[] szSrcID = new byte[32];
      bb.get(szSrcID);
      srcID = new String(szSrcID).replaceAll("\0","");
      srcType = bb.get();
      msgLength = bb.get();

      // bb.get() returns a signed byte, so lengths above 127 arrive negative; for example 0xA0
      // reads as -96 and becomes 256 - 96 = 160.
      msgLength =( msgLength < 0 ? 256 + msgLength : msgLength );
      logger.debug("msgLength:"+msgLength);

      byte[] szMsgContent = new byte[msgLength];

      // 如果是手机状态报告。
      if("1000000".equals(Integer.toHexString(inData.MsgId))) {
        // The content is rebuilt as two hex ints concatenated, and the 7-byte reserve holds the
        // status text. Together with the 145 skipped bytes this consumes 160 bytes, independent of
        // msgLength.
        int msgid1 = bb.getInt();
        int msgid2 = bb.getInt();
        msgContent = Integer.toHexString(msgid1) + Integer.toHexString(msgid2);
        byte[] szReserve = new byte[7];
        bb.get(szReserve);
        reserve = new String(szReserve).replaceAll("\0","");
        // Any status text other than exactly "DELIVRD" maps to reportState 1.
        reportState = ("DELIVRD".equals(reserve)?(byte)0:(byte)1);
        bb.get(new byte[145]);
      } else {

        bb.get(szMsgContent);

        //判断是否长短信.
        byte[] tempB = new byte[3];

        // The i<msgLength guard stops short messages from overreading; unfilled tempB slots stay
        // 0.
        for(int i=0 ; i<3 && i<msgLength ;i++){
            tempB[i] = szMsgContent[i];
        }

        // A header of 05 00 03 xx total part marks a 6-byte long-message prefix. Byte 4 gives the
        // total part count, byte 5 this part's number, and the text is decoded from offset 6.
        if(msgLength >= 6 && 5 == tempB[0] && tempB[1] ==0 && 3 ==tempB[2]){
            this.isLongFlag = true;
            longHead = new byte[6];
            for(int i=0 ; i<6; i++){
                longHead[i] = szMsgContent[i];
            }

            this.totalNum = longHead[4];
            this.msgNum = longHead[5];

            msgContent = decodeString(szMsgContent,msgFmt,6,msgLength-6).replaceAll("\0","");
            logger.debug("6bit head's msgContent:" + msgContent);
            return this;
        }else if(msgLength >= 7 && 6 == tempB[0] && 8 == tempB[1] && 4 ==tempB[2]){
            this.isLongFlag = true;
            longHead = new byte[7];
            for(int i=0 ; i<7; i++){
                longHead[i] = szMsgContent[i];
            }
            this.totalNum = longHead[5];
            this.msgNum = longHead[6];
            msgContent = decodeString(szMsgContent,msgFmt,7,msgLength-7).replaceAll("\0","");
            logger.debug("7bit head's msgContent:" + msgContent);
            return this;
        }

        // Reached only when no long-message header matched, so the whole payload is decoded as
        // text.
        msgContent = decodeString(szMsgContent,msgFmt,0,msgLength).replaceAll("\0","");
      }
      return this;
     }

    /**
     * 始终返回空字符串。
     **/
    public static String decodeUnicode(byte[] bytes, int offset, int length) {
    	String outStr = "";

        return outStr;
    }

    /**
     * Prints a freshly built ACTIVETEST and does not call any DELIVER parsing.
     */
    public static void main(String[] args) {

      // 建立一个消息发送包。
      ACTIVETEST mo = new ACTIVETEST();
      System.out.println(mo.toString());

    }


    /***************************************************************************
     * 以下是各个变量的 getters 和 setters 的方法。
     **************************************************************************/


    public byte getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(byte errorCode) {
        this.errorCode = errorCode;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    //  手机状态报告的 State
    public byte getReportState() {
      return reportState;
    }

    // 手机状态报告的 State
    public void setReportState(byte state) {
      this.reportState = state;
    }

    // 返回手机接收号码。
    public String getDestID() {
      return destID;
    }

    // 手机接收号码。
    public void setDestID(String destID) {
      this.destID = destID;
    }

    // 返回消息头。
    public MsgHead getHead() {
      return head;
    }

    // 消息头。
    public void setHead(MsgHead head) {
      this.head = head;
    }

    // 返回消息协议。
    public InterProtocol getInData() {
      return inData;
    }

    // 消息协议。
    public void setInData(InterProtocol inData) {
      this.inData = inData;
    }

    // 返回SP端接入号码。
    public String getLinkID() {
      return linkID;
    }

    // SP端接入号码。
    public void setLinkID(String linkID) {
      this.linkID = linkID;
    }

    // 返回消息的内容。
    public String getMsgContent() {
      return msgContent;
    }

    // 消息的内容。
    public void setMsgContent(String msgContent) {
      this.msgContent = msgContent;
    }

    // 返回消息格式。
    public byte getMsgFmt() {
      return msgFmt;
    }

    // 消息格式。
    public void setMsgFmt(byte msgFmt) {
      this.msgFmt = msgFmt;
    }

    // 返回消息长度。
    public int getMsgLength() {
      return msgLength;
    }

    // 消息长度。
    public void setMsgLength(byte msgLength) {
      // Takes a byte, so unlike toDELIVER it stores values above 127 as negative.
      this.msgLength = msgLength;
    }

    // 返回业务地址。
    public String getServiceID() {
      return serviceID;
    }

    // 业务地址。
    public void setServiceID(String serviceID) {
      this.serviceID = serviceID;
    }

    // 发送号码。
    public String getSrcID() {
      return srcID;
    }

    // 源号码
    public void setSrcID(String srcID) {
      this.srcID = srcID;
    }

    // 发送号码的类型
    public byte getSrcType() {
      return srcType;
    }

    // 源号码的类型
    public void setSrcType(byte srcType) {
      this.srcType = srcType;
    }

    /**
     * 按编码解码
     * @param buf
     * @param coding
     * @param start
     * @param length
     * @return 解码后的字符串，出错时为 null
     */
    private static String decodeString(byte[] buf, byte coding ,int start , int length) {
      // Picks the charset from msgFmt: 8 uses UTF-16 big-endian without a byte-order mark, 0 and
      // -10 use ISO8859_1, 15 and 17 use gb2312, and any other code falls back to GBK.
      try {
        switch(coding) {
        case 8: return new String(buf,start,length, "UnicodeBigUnmarked");

        case 0: return new String(buf,start,length,"ISO8859_1");

        case -10:
          return new String(buf,start,length,"ISO8859_1");

        case 15:
        case 17:
                return new String(buf,start,length,"gb2312");

        default:
                return new String(buf,start,length,"GBK");
        }
      } catch(Exception e) {
        // An unsupported charset or an out-of-range start or length lands here and yields null.
        logger.error("********decodeString was Wrong:"+e);
        return null;
      }
    }

	public String getAriveTime() {
		return ariveTime;
	}

	public void setAriveTime(String ariveTime) {
		this.ariveTime = ariveTime;
	}

	public int getMsgFlag() {
		// Uses the same 0x1000000 test as toDELIVER, returning 1 for a status report and 0
		// otherwise.
		if("1000000".equals(Integer.toHexString(inData.MsgId)))
			return 1;
		else
			return 0;
	}

    public boolean isLongFlag() {
        return this.isLongFlag ;
    }

    public void setLongFlag(boolean isLongFlag){
        this.isLongFlag = isLongFlag;
    }

    /**
     * Nothing in toDELIVER assigns longSmsId; it keeps "" unless the setter is called.
     */
    public String getLongSmsId() {
        return this.longSmsId ;
    }

    public void setLongSmsId(String longSmsId){
        this.longSmsId = longSmsId;
    }

    public int getMsgNum() {
        return this.msgNum ;
    }

    public void setMsgNum(int msgNum){
        this.msgNum = msgNum;
    }

    public int getTotalNum() {
        return this.totalNum ;
    }

    public void setTotalNum(int totalNum){
        this.totalNum = totalNum;
    }


    public byte[] getLongHead() {
        return this.longHead ;
    }

    public void setLongHead(byte[] longHead){
        this.longHead = longHead;
    }

}
