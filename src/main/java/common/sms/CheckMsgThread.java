package common.sms;

import common.ComFun;
import common.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import message.sms.SUBMIT;

import org.apache.log4j.Logger;

/**
 * This class adapt to check SMS message: a submit left unanswered past overtime is sent again.
 */
public class CheckMsgThread extends Thread {

	private static Logger logger = Logger.getLogger(CheckMsgThread.class);
	private SmsPool queue = SmsPool.getInstance();
	private static Config config = Config.getInstance(); // gets the configuration.
	/**
	 * overTime is compared with millisecond differences, so it is in milliseconds.
	 */
	private static int overTime = Integer.parseInt(config.getOvertime());// gets the value of interval for cleaning up.
	private static int startCheckMsg = Integer.parseInt(config.getStartCheckMsg());// gets the value of sign to check message.
	private int resend_Count = Integer.parseInt(config.getResend_Count());// gets the max value of times to resend SMS message.
	private PowerFlag powerFlag = PowerFlag.getInstance();
	private HashMap sequCollect = new HashMap();
	private Calendar startTime = Calendar.getInstance();

	/**
	 * Start to check SMS message.
	 */
	public void run(){
		while(powerFlag.getFlag() == 0){
			try{
				long timeLen = Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
				// Sweep when flow control is on, or once overTime/3 ms have passed since the last
				// sweep. For example, overTime 60000 sweeps every 20 s.
				if (powerFlag.getStartCheckMsg() != 1 && timeLen <= (overTime / 3)){
					Thread.sleep(1000);
				}else{
					logger.debug("***********SMS Queue size was:" + queue.getSubmitSavePoolSize() + "************");
					// Only collect decisions under the pool lock. Removing and resending happen
					// after iteration, so the key set is not changed while it is being walked.
					synchronized (queue) {
						Iterator it = queue.getSubmitSavePool().keySet().iterator();
						while(it.hasNext()){
							Integer sequence = (Integer) it.next();
							SUBMIT mtSave = queue.getSubmitSave(sequence);
							// If SMS message not answered in time, resend it.
							if (Calendar.getInstance().getTimeInMillis() - mtSave.getSendTime().getTimeInMillis() > overTime){
								// the times it was resent are counted in inData.MsgId.
								if (mtSave.inData.MsgId < resend_Count){
									sequCollect.put(sequence, new Integer(1));
								}else{
									sequCollect.put(sequence, new Integer(0));
								}
							}
						}
					}
					Iterator it = sequCollect.keySet().iterator();
					while(it.hasNext()){
						Integer sequence = (Integer) it.next();
						Integer flag = (Integer)sequCollect.get(sequence);
						if(flag.intValue() == 1){
							SUBMIT mt = queue.getAndMoveSubmitSave(sequence);
							if (mt != null){
								// Count the resend before sending it again.
								mt.inData.MsgId++;
								logger.debug("resend SMS:" + ComFun.sendSMS(mt));
							}
						}else{
							queue.haveAndmoveMsgid(sequence);// Clean up message.
						}
					}
					sequCollect.clear();
					// Flow control goes off once the pool drops below startCheckMsg.
					if (queue.getSubmitSavePoolSize() < startCheckMsg){
						powerFlag.setStartCheckMsg(0);
					}else{
						powerFlag.setStartCheckMsg(1);
					}
					startTime = Calendar.getInstance();
				}
			}catch(Exception e){
				logger.error(this, e);
			}
		}
	}
}
