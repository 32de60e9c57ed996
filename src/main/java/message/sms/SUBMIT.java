/*
 * Builds outgoing protocol messages as big-endian ByteBuffers from a mutable bean of SMS submit
 * fields. Callers fill the fields through setters, set head.commandid, and then call toByteBuffer,
 * which uses the command id to choose a layout. Command 3 writes a fixed 363-byte submit message,
 * in either a plain form or a long-message form chosen by flag. The other command ids write short
 * header-only or control messages. The service ID accessors share storage with inData, so what
 * they set is what gets serialized.
 */
package message.sms;

import common.ComFun;

import java.nio.ByteBuffer;
import java.util.Calendar;

import message.ACTIVETEST;
import message.MsgHead;

import org.apache.log4j.Logger;

public class SUBMIT {
  private static  Logger logger =
    Logger.getLogger(SUBMIT.class);
  /**
   * Supplies the sequence number and command id; serializing command 3 also writes len and
   * commandid back into it.
   */
  public MsgHead head;
  /**
   * Holds the gateway-level fields written between the 12-byte header and the message body, and
   * also backs getServiceID and setServiceID.
   */
  public InterProtocol inData;

  public String flag = "0";//"0" 表示普通短信，其他表示带长短信头的短信
  public byte pkTotal;
  public byte pkNumber;
  /**
   * Neither getServiceID nor serialization reads this field; only toString prints it.
   */
  public String serviceID = "Third";
  public byte feeUserType;
  public String feeTerminalID = "";
  public byte feeTerminalType = 0;
  public byte msgFmt;
  public String feeType = "03";
  public String feeCode = "00";
  public String srcID = "";
  public String destID = "";
  public byte destType = 0;
  public byte msgLength;
  public String msgContent = "";
  /**
   * Written raw, and only when flag is not "0"; it must be non-null and exactly 6 bytes to keep
   * the 363-byte layout.
   */
  public byte[] longMsgHead;
  public String linkID = "";
  public String MASID = "";
  public String appName = "";
  /**
   * For command 3, toByteBuffer resets this to 0 before it sizes the buffer, so a value set
   * through setResvlen does not survive serialization.
   */
  public int resvlen = 0;
  public String reserve = "";


  private Calendar sendTime;
  private String sendId;

  public int MessageType = 1;
  public byte deliverRespResult;
  public String deliverRespReserve;


  // 建立 SUBMIT。
  public SUBMIT() {
    head = new MsgHead();
    inData = new InterProtocol();
  }

  //重写toString
  public String toString() {
    // Prints the serviceID field, not the inData.ServiceId value that is actually serialized, so
    // the two can differ.
    return getClass().getName() + "@" + Integer.toHexString(hashCode())
      + "[" +
      "destID=" + destID + ", " +
      "serviceID=" + serviceID + ", " +
      "msgLength=" + msgLength + ", "+
      "msgContent=" + msgContent + ", " +
      "pkTotal=" + pkTotal + ", " +
      "pkNumber=" + pkNumber + ", "+
      "feeUserType=" + feeUserType + ", "+
      "feeTerminalID=" + feeTerminalID + ", "+
      "feeTerminalType=" + feeTerminalType + ", "+
      "feeType=" + feeType + ", " +
      "feeCode=" + feeCode + ", "+
      "destType=" + destType + ", " +
      "MessageType=" + MessageType + ", "+"]";
  }

  // 转变为 ByteBuffer。
  public ByteBuffer toByteBuffer() {
    ByteBuffer bb = null;
    // The command id selects the layout; an id with no matching case leaves bb null and the method
    // returns null.
    switch(this.head.commandid) {
      case 3:


       // The two branches differ only in the format byte, the content encoding and width, and the
       // inserted long-message header.
       if("0".equals(this.flag)){
        this.resvlen = 0;
        // 363 = 12 header bytes + 32 protocol-body bytes (8+8+4+4+8) + 319 message-body bytes, the
        // sum of every fixed width below including the 160-byte content slot and the trailing
        // 4-byte resvlen.
        int MessageLength = 363 + resvlen;

        bb = ByteBuffer.allocate(MessageLength);
        bb.putInt(MessageLength);
        // Recorded on head so the caller can see the length and command that were actually sent.
        head.len = MessageLength;
        bb.putInt(3);
        head.commandid = 3;
        bb.putInt(head.getSeqno());

        // 放入协议体
        bb.put(ComFun.StringtoBytes(new byte[8],inData.GWID));
        bb.put(ComFun.StringtoBytes(new byte[8],inData.ServiceId));
        bb.putInt(inData.Priority);
        bb.putInt(inData.MsgId);
        bb.put(ComFun.StringtoBytes(new byte[8],inData.UMsgID));

        //放入消息主体
        bb.put(this.getPkTotal());
        bb.put(this.getPkNumber());
        // getServiceID returns inData.ServiceId, so the same value appears twice: in the 8-byte
        // protocol slot and in this 10-byte slot.
        bb.put(ComFun.StringtoBytes(new byte[10], this.getServiceID()));
        bb.put(this.getFeeUserType());
        bb.put(ComFun.StringtoBytes(new byte[32], this.getFeeTerminalID()));
        bb.put(this.getFeeTerminalType());
        bb.put(this.getMsgFmt());
        bb.put(ComFun.StringtoBytes(new byte[2], this.getFeeType()));
        bb.put(ComFun.StringtoBytes(new byte[6], this.getFeeCode()));

        bb.put(ComFun.StringtoBytes(new byte[21], this.srcID));
        bb.put(ComFun.StringtoBytes(new byte[32], this.getDestID()));
        bb.put(this.destType);
        bb.put(this.getMsgLength());
        try{
        // If GB encoding throws, the exception is logged and nothing is written here; the later
        // fields then move 160 bytes earlier, and after flip the buffer ends 160 bytes short of
        // the declared 363.
        bb.put(ComFun.String2GBBytes(new byte[160],this.getMsgContent()));
        } catch (Exception e) {
          logger.error(this,e);
        }
        bb.put(ComFun.StringtoBytes(new byte[20], this.getLinkID()));
        bb.put(ComFun.StringtoBytes(new byte[20], this.getMASID()));
        bb.put(ComFun.StringtoBytes(new byte[5], this.getAppName()));
        bb.putInt(resvlen);
       }else{
         // This is the long-message form: the 6-byte header plus 154 content bytes fill the same
         // 160 bytes as the plain content slot, so the total stays 363.
         this.resvlen = 0;
         int MessageLength = 363 + resvlen;
         bb = ByteBuffer.allocate(MessageLength);
         bb.putInt(MessageLength);
         head.len = MessageLength;
         bb.putInt(3);
         head.commandid = 3;
         bb.putInt(head.getSeqno());

         // 放入协议体
         bb.put(ComFun.StringtoBytes(new byte[8],inData.GWID));
         bb.put(ComFun.StringtoBytes(new byte[8],inData.ServiceId));
         bb.putInt(inData.Priority);
         bb.putInt(inData.MsgId);
         bb.put(ComFun.StringtoBytes(new byte[8],inData.UMsgID));

         //放入消息主体
         bb.put(this.getPkTotal());
         bb.put(this.getPkNumber());
         bb.put(ComFun.StringtoBytes(new byte[10], this.getServiceID()));
         bb.put(this.getFeeUserType());
         bb.put(ComFun.StringtoBytes(new byte[32], this.getFeeTerminalID()));
         bb.put(this.getFeeTerminalType());
         // The format byte is fixed at 0x08 here, and msgFmt is ignored in this branch.
         bb.put((byte)0x08);

         bb.put(ComFun.StringtoBytes(new byte[2], this.getFeeType()));
         bb.put(ComFun.StringtoBytes(new byte[6], this.getFeeCode()));
         bb.put(ComFun.StringtoBytes(new byte[21], this.srcID));
         bb.put(ComFun.StringtoBytes(new byte[32], this.getDestID()));
         bb.put(this.destType);
         bb.put(this.getMsgLength());
         // A null array throws NullPointerException. A header longer than 6 bytes makes the final
         // puts overflow the 363-byte buffer, and a shorter one leaves unwritten zero bytes at the
         // end.
         bb.put(this.getLongMsgHead());
         try{
           // On an encoding failure the stack trace is printed and this slot is skipped, which
           // shifts the later fields in the same way as in the plain branch.
           bb.put(ComFun.String2UTF8Bytes(new byte[154],this.getMsgContent()));
         }catch(Exception e){
        	 e.printStackTrace();
         }

         bb.put(ComFun.StringtoBytes(new byte[20], this.getLinkID()));
         bb.put(ComFun.StringtoBytes(new byte[20], this.getMASID()));
         bb.put(ComFun.StringtoBytes(new byte[5], this.getAppName()));
         bb.putInt(resvlen);
       }
        // Sets the limit to the bytes written and the position to 0, so the buffer is ready to be
        // read or sent as-is.
        bb.flip();
        break;
      case 1:
        // A header-only message of 12 bytes holding length, command id and sequence number, with
        // no body.
        bb = ByteBuffer.allocate(12);
        bb.putInt(12);
        bb.putInt(1);
        bb.putInt(head.seqno);
        bb.flip();
        break;
      case 0x80000002:
        // The same 12-byte header-only layout as command 1, carrying this command id.
        bb = ByteBuffer.allocate(12);
        bb.putInt(12);
        bb.putInt(0x80000002);
        bb.putInt(head.seqno);
        bb.flip();
        break;
      case 2:
        // Delegates to ACTIVETEST, so neither head's sequence number nor its other fields are used
        // here.
        ACTIVETEST activeTest = new ACTIVETEST();
          bb = activeTest.getNextActiveTest();
        break;
      case 0x80000004:
        // 21 = 12 header bytes + 1 zero byte + 8 zero bytes; the body is always zero-filled.
        bb = ByteBuffer.allocate(21);
        bb.putInt(21);
        bb.putInt(0x80000004);
        bb.putInt(head.seqno);
       bb.put((byte) 0);
       bb.put(new byte[8]);
        bb.flip();
        break;
    }
    return bb;
  }

  /**
   * Demonstrates a command-3 build using msgFmt 1 and the plain branch, then reads back the first
   * two ints, which are 363 and 3; nothing is printed for them.
   */
  public static void main(String[] args) {

    // 建立一个消息发送包。
    SUBMIT smsmt = new SUBMIT();
    System.out.println(smsmt.toString());
    SUBMIT mt = new SUBMIT();
    mt.setDestID("a");
    mt.setFeeTerminalID("b");
    mt.setFeeTerminalType((byte) 1);
    mt.setFeeUserType((byte) 2);
    mt.setFeeCode("c");
    mt.setFeeType("d");
    mt.setLinkID("e");
    mt.setMsgContent("Hello world!");
    mt.setMsgFmt((byte) 1);
    mt.setMsgLength((byte) 15);
    mt.setServiceID("f");
    mt.setSrcID("g");
    mt.head.commandid = 3;
    ByteBuffer bb = mt.toByteBuffer();
    // After flip the position is already 0, so this rewind leaves the read start unchanged.
    bb.rewind();
    int i = bb.getInt();
    i = bb.getInt();

  }

  public String getFeeTerminalID() {
    return this.feeTerminalID;
  }
  public void setFeeTerminalID(String Fee_terminal_Id) {
    this.feeTerminalID = Fee_terminal_Id;
  }

  public byte getFeeTerminalType() {
    return this.feeTerminalType;
  }
  public void setFeeTerminalType(byte Fee_terminal_type) {
    this.feeTerminalType = Fee_terminal_type;
  }

  public byte getFeeUserType() {
    return this.feeUserType;
  }
  public void setFeeUserType(byte Fee_UserType) {
    this.feeUserType = Fee_UserType;
  }

  public String getFeeCode() {
    return this.feeCode;
  }
  public void setFeeCode(String FeeCode) {
    this.feeCode = FeeCode;
  }

  public String getFeeType() {
    return this.feeType;
  }
  public void setFeeType(String FeeType) {
    this.feeType = FeeType;
  }

  public byte getPkNumber() {
    return this.pkNumber;
  }
  public void setPkNumber(byte Pk_number) {
    this.pkNumber = Pk_number;
  }

  public byte getPkTotal() {
    return this.pkTotal;
  }
  public void setPkTotal(byte Pk_total) {
    this.pkTotal = Pk_total;
  }

  public byte getDestType() {
    return this.destType;
  }
  public void setDestType(byte dest_terminal_type) {
    this.destType = dest_terminal_type;
  }

    public String getAppName() {
      return this.appName;
    }
    public void setAppName(String appName) {
      this.appName = appName;
    }

  public String getMASID() {
    return this.MASID;
  }
  public void setMASID(String deviceID) {
    this.MASID = deviceID;
  }

  public int getMessageType() {
    return this.MessageType;
  }
  public void setMessageType(int messageType) {
    this.MessageType = messageType;
  }

  public String getDestID() {
    return this.destID;
  }
  public void setDestID(String dest_terminal_Id) {
    this.destID = dest_terminal_Id;
  }

  public String getReserve() {
    return this.reserve;
  }
  public void setReserve(String emsFile) {
    this.reserve = emsFile;
  }

  public int getResvlen() {
    return this.resvlen;
  }
  public void setResvlen(int emsLength) {
    this.resvlen = emsLength;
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
  public void setMsgContent(String msg_Content)
  {
  this.msgContent = msg_Content;
  }

  // 返回消息格式。
  public byte getMsgFmt() {
    return msgFmt;
  }

  // 消息格式。
  public void setMsgFmt(byte msg_Fmt) {
    this.msgFmt = msg_Fmt;
  }

  // 返回消息长度。
  public byte getMsgLength() {
    return msgLength;
  }

  // 消息长度。
  public void setMsgLength(byte msg_Length) {
    this.msgLength = msg_Length;
  }

  // 返回业务地址。
  public String getServiceID() {
    // Reads from and writes to inData rather than the serviceID field, which links the 10-byte
    // body slot to the 8-byte protocol slot.
    return inData.ServiceId;
  }

  // 业务地址。
  public void setServiceID(String service_Id) {
    inData.ServiceId = service_Id;
  }

  // 发送号码。
  public String getSrcID() {
    return srcID;
  }

  // 源号码
  public void setSrcID(String src_id) {
    srcID = src_id;
  }

  /**
   * The capital-L name differs from the field; toByteBuffer reads this value through
   * getLongMsgHead.
   */
  public void setLongmsgHead(byte[] longMsgHead){
      this.longMsgHead = longMsgHead;
  }
  public byte[] getLongMsgHead(){
      return this.longMsgHead;
  }
  public void setFlag(String flag){
        this.flag = flag;
  }
  public String getFlag(){
        return this.flag;
  }

  public void setGWID(String gwid){
        this.inData.GWID = gwid;
  }
  public String getGWID(){
        return this.inData.GWID;
  }

  /**
   * The send time and send id are held for callers only and are never serialized by toByteBuffer.
   */
  public Calendar getSendTime() {
      return this.sendTime;
    }

    public void setSendTime(Calendar sendTime) {
      this.sendTime = sendTime;
    }

    public String getSendId() {
      return this.sendId;
    }

    public void setSendId(String sendId) {
      this.sendId = sendId;
    }

}
