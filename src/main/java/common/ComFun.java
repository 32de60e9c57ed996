/*
 * Queues outgoing SMS, MMS, SMIL MMS and WAP push submissions into per-channel singleton pools,
 * and hands back received deliveries and submit responses from those pools. Each send method
 * checks that channel's connection flag and flux limit, fills in protocol fields and Config
 * defaults, and takes a number from the shared sequence counter. It adds the message to its pool
 * only when the pool has room. Send methods return "2" when the connection is not ready, "3" when
 * flux is used up, "1" when the pool is full or the message is rejected, and "4" when an SMS is
 * too long; otherwise they return the send id, built from the current time and the sequence
 * number.
 */
package common;

import common.mms.JudgeFluxMms;
import common.mms.MmsPool;
import common.mms.MmsPowerFlag;
import common.mmssmil.JudgeFluxMmsSmil;
import common.mmssmil.MmsSmilPool;
import common.mmssmil.MmsSmilPowerFlag;
import common.sms.JudgeFluxSms;
import common.sms.PowerFlag;
import common.sms.SmsPool;
import common.wappush.JudgeFluxWapPush;
import common.wappush.WapPushPool;
import common.wappush.WapPushPowerFlag;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import message.mms.MmsDELIVER;
import message.mms.MmsSUBMIT;
import message.mms.MmsSUBMIT_RESP;
import message.mmssmil.MmsSmilDELIVER;
import message.mmssmil.MmsSmilSUBMIT;
import message.mmssmil.MmsSmilSUBMIT_RESP;
import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.sms.SUBMIT_RESP;
import message.wappush.WapPushDELIVER;
import message.wappush.WapPushSUBMIT;
import message.wappush.WapPushSUBMIT_RESP;

import org.apache.log4j.Logger;

public class ComFun {
	private static Logger logger = Logger.getLogger(ComFun.class);
	
	private static MmsPool mmsPool = MmsPool.getInstance();    //彩信消息池
	private static MmsSmilPool mmsSmilPool = MmsSmilPool.getInstance();  //彩信SMIL消息池
	private static SmsPool smsPool = SmsPool.getInstance();  //短信消息池
	private static WapPushPool wapPushPool = WapPushPool.getInstance(); //WAPPUSH消息池
	private static PowerFlag powerFlag = PowerFlag.getInstance();   //短信连接标识
	private static WapPushPowerFlag wapPushPowerFlag = WapPushPowerFlag.getInstance();    //WAPPUSH连接标识
	private static MmsPowerFlag mmsPowerFlag = MmsPowerFlag.getInstance();   	//彩信连接标识
	private static MmsSmilPowerFlag mmsSmilPowerFlag = MmsSmilPowerFlag.getInstance();	//彩信SMIL连接标识
	private static Config config  = Config.getInstance();               //配置文件

	/**
	 * Read once when the class loads and parsed on each MMS send, so a later Config change does
	 * not reach it.
	 */
	private static String MAX_SIZE = config.getMAX_SIZE(); 	//彩信最大值
	/**
	 * Shared reference number that ties the parts of one long SMS together; it counts 1 to 98,
	 * then wraps to 0.
	 */
	private static int longSmsRef = 0;						//长短信拼包
	/**
	 * Last value handed out by getSequence; it is shared by every channel, so sequence numbers are
	 * unique only across all channels together.
	 */
	private static int sequence = 0;						//消息序列号

	private static JudgeFluxSms judgeFluxSms = JudgeFluxSms.getInstance();		//短信剩余流量
	private static JudgeFluxMms judgeFluxMms = JudgeFluxMms.getInstance();		//彩信剩余流量
	private static JudgeFluxMmsSmil judgeFluxMmsSmil = JudgeFluxMmsSmil.getInstance();		//SMIL彩信剩余流量
	private static JudgeFluxWapPush judgeFluxWapPush = JudgeFluxWapPush.getInstance();		//WAPPUSH剩余流量
	
	/**
	 * Copies the platform-default-encoded bytes of Src into the front of szDest and returns the
	 * same array. It copies min(szDest.length, encoded length) bytes, so a 3-byte source in a
	 * 5-byte field fills bytes 0 to 2 and leaves 3 and 4 as they were. A null Src leaves szDest
	 * unchanged.
	 */
	public static byte[] StringtoBytes(byte[] szDest, String Src) {
		int destLength = szDest.length;
		int srcLength;
		if (Src == null) {
			srcLength = 0;
		} else {
			srcLength = Src.getBytes().length;
		}
		int j = destLength < srcLength ? destLength : srcLength;
		for (int i = 0; i < j; i++) {
			szDest[i] = Src.getBytes()[i];
		}
		return szDest;
	}
	//gb编码格式
	public static byte[] String2GBBytes(byte[] szDest, String Src) throws Exception {
		int destLength = szDest.length;
		int srcLength;
		if (Src == null) {
			srcLength = 0;
		} else {
			srcLength = Src.getBytes("gbk").length;
		}
		int j = destLength < srcLength ? destLength : srcLength;
		for (int i = 0; i < j; i++) {
			szDest[i] = Src.getBytes("gbk")[i];
		}
		return szDest;
	}
	//UTF-16BE无BOM编码格式
	public static byte[] String2UTF8Bytes(byte[] szDest, String Src) throws Exception {
		int destLength = szDest.length;
		int srcLength;
		if (Src == null) {
			srcLength = 0;
		} else {
			srcLength = Src.getBytes("UnicodeBigUnmarked").length;
		}
		int j = destLength < srcLength ? destLength : srcLength;

		for (int i = 0; i < j; i++) {
			szDest[i] = Src.getBytes("UnicodeBigUnmarked")[i];
		}
		return szDest;
	}

	/**
	 * Queues one SMS as a single submit, or as several linked parts when it is longer than the
	 * configured normal length. Returns a status code or the send id.
	 */
	public static String sendSMS(SUBMIT mt) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		int containCount = Integer.parseInt(config.getDefault_poolNum());
		// A flag value of 1 means the SMS connection is not ready, so nothing is queued.
		if (powerFlag.getConnFlag() == 1) {
			logger.error("connection was not prepared!");
			return "2";
		}
		if (!judgeFluxSms.judge()) {
			logger.error("the flux was over stander!");
			return "3";
		}
		// An empty or "0" service id is replaced by the configured default; a null id is kept.
		if ("".equals(mt.getServiceID()) || "0".equals(mt.getServiceID())) {
			mt.setServiceID(config.getINTERSERVICEID());
		}
		
		String msgContent = mt.getMsgContent();
		int charLength = mt.getMsgContent().length(); 
		int msgLength = 0;
		try {
			// The GBK byte count is the length written into a single-part submit.
			msgLength = mt.getMsgContent().getBytes("gbk").length;
		} catch (UnsupportedEncodingException e1) {
			logger.error(e1);
		}
		
		// The sequence number is taken before any pool check, so a rejected message still uses one
		// up.
		mt.head.setSeqno(getSequence());
		// Send id is the 14-digit timestamp followed by the sequence number, e.g. 20xx…123 for
		// seqno 123.
		String sendId = new StringBuffer(df.format(new Date())).append(
				mt.head.getSeqno()).toString();
		mt.setSendId(sendId);
		int normalSmsLen = Integer.parseInt(config.getNormalSmsLen());
		//短信内容大于普通短信长度且小于67时，以空格补长
		String nullStr = "                                                                                                          ";
		// Text just over the normal length is padded with 67-charLength+1 spaces, so it always
		// ends up 68 characters long and takes the multi-part path. For example, 60 characters get
		// 8 spaces.
		if(charLength > normalSmsLen && charLength < 67){
	    	mt.setMsgContent(new StringBuffer(mt.getMsgContent()).append(nullStr.substring(0, 67-charLength+1)).toString());
	    	// msgContent is the text the parts are cut from; only its first charLength characters
	    	// are used.
	    	msgContent = new StringBuffer(mt.getMsgContent()).append(nullStr.substring(0, 67-charLength+1)).toString();
			charLength = mt.getMsgContent().length();
			try {
				msgLength = mt.getMsgContent().getBytes("gbk").length;
			} catch (UnsupportedEncodingException e1) {
				logger.error(e1);
			}
	    }
		// Single-part path: the GBK length and format 15 are set, and the message is queued only
		// when both the submit pool and the save pool are below the configured size.
		if (charLength <= normalSmsLen) {//不超过普通短信长度的短信单包发送
			mt.head.commandid = 3;
			mt.setMessageType(0);
			mt.setMsgLength((byte) msgLength);
			mt.setPkTotal((byte) 1);
			mt.setPkNumber((byte) 1);
			mt.setDestType((byte) 0);
			mt.setFeeTerminalType((byte) 0);
			mt.setFeeUserType((byte) 0);
			mt.setFeeTerminalID(mt.getDestID());
			mt.setMsgFmt((byte) 15);
			if (smsPool.getSubmitSize() < containCount
					&& smsPool.getSubmitSavePoolSize() < containCount) {
				smsPool.addSUBMIT(mt);
			} else {
				logger.error("the SubmitPool was full.");
				return "1";
			}
			return mt.getSendId();
		} 
		
			int configLen = Integer.parseInt(config.getLongSms_Len());
			//字符长度小于长短信上限时以长短信下发
			if(charLength < configLen){
				int i;
				// Splits into 67-character parts, rounding up. For example, 150 characters give 3
				// parts of 67, 67 and 16.
				int total = charLength / 67;
				if (charLength % 67 != 0) {
					total++;
				}
				String[] msgStr = new String[total];
				for (i = 0; i < total; i++) {
					int contentLength = 67;
					if (i == total-1) {
						contentLength = charLength - i * 67;
					}
					msgStr[i] = msgContent.substring(i * 67, i * 67 + contentLength);
				}
				int ref;
				// The reference is bumped and read under the class lock, so concurrent senders get
				// different values.
				synchronized (ComFun.class) {
					longSmsRef++;
					if (longSmsRef == 99)
						longSmsRef = 0;
					ref = longSmsRef;
				}
				// Each part is a new SUBMIT that copies the addressing, fee and service fields of
				// mt and reuses its send id, so the caller sees one id for all parts.
				for (i = 0; i < total; i++) {
					SUBMIT smt = new SUBMIT();
					smt.setFlag("1");
					smt.setSrcID(mt.getSrcID());
					smt.setDestID(mt.getDestID());
					smt.setFeeType(mt.getFeeType());
					smt.setFeeCode(mt.getFeeCode());
					smt.setLinkID(mt.getLinkID());
					smt.setMsgFmt((byte) 8);
					smt.setServiceID(mt.getServiceID());
					smt.head.commandid = 3;
					smt.setMessageType(0);
					smt.setPkTotal((byte) total);
					smt.setPkNumber((byte) (i + 1));
					// Six-byte part header; bytes 3 to 5 hold the shared reference, the part count
					// and the 1-based part number, e.g. ref 7, 3, 2 for the second of three parts.
					byte[] msgHead = new byte[6];
					msgHead[0] = (byte) 0x05;
					msgHead[1] = (byte) 0x00;
					msgHead[2] = (byte) 0x03;
					msgHead[3] = (byte) ref;
					msgHead[4] = (byte) total;
					msgHead[5] = (byte) (i + 1);
					smt.setLongmsgHead(msgHead);
					smt.setMsgContent(msgStr[i]);
					// Length is two bytes per character plus the six header bytes, so a full
					// 67-character part gives 140.
					smt.setMsgLength((byte) (msgStr[i].length() * 2 + 6));
					smt.setDestType((byte) 0);
					smt.setFeeTerminalType((byte) 0);
					smt.setFeeUserType((byte) 0);
					smt.setFeeTerminalID(mt.getDestID());
					// Room is checked only before the first part, for the whole set, so a message
					// is queued either completely or not at all.
					if (i == 0 && (smsPool.getSubmitSize() + total > containCount
							|| smsPool.getSubmitSavePoolSize() + total > containCount)) {
						return "1"; // 池中放不下全部分片时一片也不发
					}
					smt.head.setSeqno(getSequence());
					smt.setSendId(mt.getSendId());
					smsPool.addSUBMIT(smt);
				}
			}else {//不在短信限制之内，返回
				return "4";
			}
		return mt.getSendId();
	}
	
	/**
	 * Private variant that chooses single or multi-part by default-encoded byte length (140 or
	 * less means one part). It skips the connection, flux and service-id steps and does not set a
	 * send id; it returns whatever send id mt already has.
	 */
	private static String addSms(SUBMIT mt) {
		int containCount = Integer.parseInt(config.getDefault_poolNum());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String msgContent = mt.getMsgContent();
		int charLength = mt.getMsgContent().length();
		int msgLength = mt.getMsgContent().getBytes().length;
		if (msgLength <= 140) {
			mt.head.commandid = 3;
			mt.setMsgLength((byte) mt.getMsgContent().getBytes().length);
			mt.setPkTotal((byte) 1);
			mt.setPkNumber((byte) 1);
			mt.setDestType((byte) 0);
			mt.setFeeTerminalType((byte) 0);
			mt.setFeeUserType((byte) 0);
			mt.setFeeTerminalID(mt.getDestID());
			mt.setMsgFmt((byte) 15);
			if (smsPool.getSubmitSize() < containCount
					&& smsPool.getSubmitSavePoolSize() < containCount) {
				mt.head.setSeqno(getSequence());
				smsPool.addSUBMIT(mt);
			} else {
				logger.error("the SubmitPool was full.");
				return "1";
			}
		} else {
			int i;
			int total = charLength / 67;
			if (charLength % 67 != 0) {
				total++;
			}
			String[] msgStr = new String[total];
			for (i = 0; i < total; i++) {
				int contentLength = 67;
				if (i == total-1) {
					contentLength = charLength - i * 67;
				}
				msgStr[i] = msgContent.substring(i * 67, i * 67 + contentLength);
			}
			// Unlike sendSMS, the reference is changed without the class lock.
			longSmsRef++;
			if (longSmsRef == 99)
				longSmsRef = 0;
			for (i = 0; i < total; i++) {
				SUBMIT smt = new SUBMIT();
				smt.setFlag("1");
				smt.setAppName(mt.getAppName());
				smt.setSrcID(mt.getSrcID());
				smt.setDestID(mt.getDestID());
				smt.setFeeType(mt.getFeeType());
				smt.setFeeCode(mt.getFeeCode());
				smt.setLinkID(mt.getLinkID());
				smt.setMsgFmt((byte) 8);
				smt.setServiceID(mt.getServiceID());
				smt.head.commandid = 3;
				smt.setMessageType(0);
				smt.setPkTotal((byte) total);
				smt.setPkNumber((byte) (i + 1));
				byte[] msgHead = new byte[6];
				msgHead[0] = (byte) 0x05;
				msgHead[1] = (byte) 0x00;
				msgHead[2] = (byte) 0x03;
				msgHead[3] = (byte) longSmsRef;
				msgHead[4] = (byte) total;
				msgHead[5] = (byte) (i + 1);
				smt.setLongmsgHead(msgHead);
				smt.setMsgContent(msgStr[i]);
				smt.setMsgLength((byte) (msgStr[i].length() * 2 + 6));
				smt.setDestType((byte) 0);
				smt.setFeeTerminalType((byte) 0);
				smt.setFeeUserType((byte) 0);
				smt.setFeeTerminalID(mt.getDestID());
				// Room is checked again before every part here, so an earlier part may already be
				// queued when "1" is returned.
				if (smsPool.getSubmitSize() > containCount
						|| smsPool.getSubmitSavePoolSize() > containCount) {
					return "1";
				}
				smt.head.setSeqno(getSequence());
				smt.setSendId(mt.getSendId());
				smsPool.addSUBMIT(smt);
			}
		}
		return mt.getSendId();
	}
	
	/**
	 * Queues one MMS after the connection and flux checks. It sets command id 6 and version 6.3.0
	 * and fills an empty service id from Config.
	 */
	public static String sendMMS(MmsSUBMIT mt){
		int containCount = Integer.parseInt(config.getDefault_poolNum());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if(mmsPowerFlag.getConnFlag()==1){
			logger.error("connection was not prepared!");
			return "2";
		}
		if(!judgeFluxMms.judge()){
			logger.error("the flux was over stander!");
			return "3";
		}
		mt.head.commandid = 6;
		
		if("".equals(mt.getServiceID())){
			mt.setServiceID(config.getMMS_INTERSERVICEID());
		}
		
		mt.setVersion("6.3.0");
		// The subject limit is 120 bytes in the platform default encoding.
		if(mt.getSubject().getBytes().length > 120){
			return "1";
		}
		if(mmsPool.getSubmitSize() < containCount){
			// MAX_SIZE is in kilobytes; for example, "100" allows up to 102400 bytes.
			if(mt.getMsgLength() > Integer.parseInt(MAX_SIZE)*1024){
				return "1";
			}else{
				// The sequence number and send id are assigned only after the size checks pass, so
				// a rejected MMS uses no number.
				mt.head.seqno = getSequence();
				String sendId = new StringBuffer(df.format(new Date()))
					.append(mt.head.getSeqno()).toString();
				mt.setSendId(sendId);
				mmsPool.addSUBMIT(mt);
			}
		}else{
			logger.error("the MMS SubmitPool was full.");
			return "1";
		}
		return mt.getSendId();
	}
	
	/**
	 * 发送SMIL彩信
	 */
	public static String sendMmsSmil(MmsSmilSUBMIT mt) {
		int containCount = Integer.parseInt(config.getDefault_poolNum());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if(mmsSmilPowerFlag.getConnFlag()==1){
			logger.error("connection was not prepared!");
			return "2";
		}
		if(!judgeFluxMmsSmil.judge()){
			logger.error("the flux was over stander!");
			return "3";
		}
		mt.head.commandid = 6;
		if("".equals(mt.getServiceID())){
			mt.setServiceID(config.getMMS_INTERSERVICEID());
		}
		mt.setVersion("6.3.0");
		if(mt.getSubject().getBytes().length > 120){
			return "1";
		}
		if(mmsSmilPool.getSubmitSize() < containCount){
			if(mt.getMsgLength() > Integer.parseInt(MAX_SIZE)*1024){
				return "1";
			}else{
				mt.head.seqno = getSequence();
				String sendId = new StringBuffer(df.format(new Date()))
					.append(mt.head.getSeqno()).toString();
				mt.setSendId(sendId);
				mmsSmilPool.addSUBMIT(mt);
			}
		}else{
			logger.error("the MMS SubmitPool was full.");
			return "1";
		}
		return mt.getSendId();
	}
		
	//WAPPUSH下发
	public static String sendWapPush(WapPushSUBMIT mt){
		int containCount = Integer.parseInt(config.getDefault_poolNum());
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if(wapPushPowerFlag.getConnFlag() == 1){
			logger.error("connection was not prepared!");
			return "2";
		}
		if(!judgeFluxWapPush.judge()){
			logger.error("the flux was over stander!");
			return "3";
		}
		if(mt.getURL_Content().getBytes().length + mt.getMsg_Content().getBytes().length > 140){
			return "1";
		}
		mt.head.commandid = 8;
		if("".equals(mt.getServicId())){
			// The service id is written straight into inData because only a getter is used here.
			mt.inData.ServiceId = config.getWapPush_INTERSERVICEID();
		}
		// The length fields are recomputed from the content so they always match what is sent.
		mt.setURLLen(mt.getURL_Content().getBytes().length);
		mt.setMsg_Length(mt.getMsg_Content().getBytes().length);
		mt.setMsg_Fmt((byte) 8);
		
		if(wapPushPool.getSubmitSize() < containCount){
			mt.head.seqno = getSequence();
			String sendId = new StringBuffer(df.format(new Date()))
				.append(mt.head.getSeqno()).toString();
			mt.setSendId(sendId);
			wapPushPool.addSUBMIT(mt);
		}else{
			logger.error("the WapPush SubmitPool was full.");
			return "1";
		}
		return mt.getSendId();
	}
	
	/**
	 * The getters below each take the next item off the matching pool; what happens when a pool is
	 * empty is decided by the pool.
	 */
	public static SUBMIT_RESP getSubmitResp() {
		return smsPool.removeSUBMITRESP();
	}

	public static DELIVER getSMS() {
		return smsPool.removeDELIVER();
	}

	public static MmsDELIVER getMMS() {
		return mmsPool.removeMMSDELIVER();
	}
	
	public static MmsSmilDELIVER getSmilMMS() {
		return mmsSmilPool.removeMMSDELIVER();
	}
	
	public static WapPushDELIVER getWapPush() {
		return wapPushPool.removeDELIVER();
	}

	public static WapPushSUBMIT_RESP getWapPushSUBMIT_RESP() {
		return wapPushPool.removeSUBMIT_RESP();
	}
	
	public static MmsSUBMIT_RESP getMmsSUBMIT_RESP(){
		return mmsPool.removeMmsSubmitResp();
	}

	public static MmsSmilSUBMIT_RESP getMmsSmilSUBMIT_RESP(){
		return mmsSmilPool.removeMmsSubmitResp();
	}
	/**
	 * Maps a command id to a readable name for logging. Responses are the request id with the high
	 * bit set, e.g. 0x80000003 for APP_SUBMIT_RESP. Unknown ids come back as lowercase hex without
	 * a prefix.
	 */
	public static String getCommandid(int commandid) {
		switch (commandid) {
		case 0x00000000:
			return "APP_BIND";
		case 0x80000000:
			return "APP_BIND_RESP";
		case 0x00000001:
			return "APP_UNBIND";
		case 0x80000001:
			return "APP_UNBIND_RESP";
		case 0x00000002:
			return "APP_ACTIVE_TEST";
		case 0x80000002:
			return "APP_ACTIVE_TEST_RESP";
		case 0x00000003:
			return "APP_SUBMIT";
		case 0x80000003:
			return "APP_SUBMIT_RESP";
		case 0x00000004:
			return "APP_DELIVER";
		case 0x80000004:
			return "APP_DELIVER_RESP";
		case 0x00000005:
			return "APP_NotifyReceipt";
		case 0x80000005:
			return "APP_NotifyReceipt_RESP";
		case 0x00000006:
			return "APP_MMSSUBMIT";
		case 0x80000006:
			return "APP_MMSSUBMIT_RESP";
		case 0x00000007:
			return "APP_MMSDELIVER";
		case 0x80000007:
			return "APP_MMSDELIVER_RESP";
		case 0x00000008:
			return "APP_SENDWAPPUSH";
		case 0x80000008:
			return "APP_SENDWAPPUSH_RESP";
		}
		return Integer.toHexString(commandid);
	}
	
	
	
	/**
	 * Synchronized so concurrent senders never get the same number. Starting from 0 it returns 1
	 * up to 1001; the next call sees 1001 > 1000, resets to 1 and returns 2, so after the first
	 * pass the range is 2 to 1001.
	 */
	private synchronized static int getSequence() {
		if (sequence > 1000) {
			sequence = 1;
		}
		sequence = sequence + 1;
		return sequence;
	}

}
