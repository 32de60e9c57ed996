package common.wappush;

import common.ComFun;
import common.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import message.wappush.WapPushSUBMIT;

import org.apache.log4j.Logger;

/**
 * This class adapt to check WAPPush message.
 */
public class CheckMsgThread extends Thread {
	
	private static Logger logger = Logger.getLogger(CheckMsgThread.class);
	private Queue queue = Queue.getInstance();
	private static Config config = Config.getInstance(); // gets the configuration.
	/**
	 * These static fields parse config when the class loads. A non-numeric value makes the class
	 * fail to initialise.
	 */
	private static int overTime = Integer.parseInt(config.getOvertime());// gets the value of interval for cleaning up. 
	private static int startCheckMsg = Integer.parseInt(config.getStartCheckMsg());// gets the value of sign to check message.
	private int resend_Count = Integer.parseInt(config.getResend_Count());// gets the max value of times to resend WAPPUsh message.
	private WapPushPowerFlag powerFlag = WapPushPowerFlag.getInstance();
	private int containCount = Integer.parseInt(config.getDefault_poolNum());// gets the max value of sign to check message.	
	private HashMap sequCollect = new HashMap();
	private Calendar startTime = Calendar.getInstance();
	

	/**
	 * Start to check WAPPush message.
	 */
	public void run(){
			while(powerFlag.getFlag() == 0){		
			try{
				long timeLen = Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
				// A scan runs when the submit side flags a full pool, or after a third of overTime
				// (in ms). For example, overTime 60000 forces a scan at least every 20000 ms;
				// otherwise the thread sleeps 1 s.
				if (powerFlag.getStartCheckMsg() != 1 && timeLen <= (overTime / 3)){
					Thread.sleep(1000);
				}else{
					logger.debug("***********WapPush Queue size was:" + queue.getSubmitSavePoolSize() + "************");
					// This locks the same monitor as Queue's synchronized methods, so adds wait
					// during the scan. Removals happen only after the scan, because removing
					// during keySet iteration of a Hashtable throws
					// ConcurrentModificationException.
					synchronized (queue) {
						logger.debug("*************start check msg while****************");
						Iterator it = queue.getHashMap().keySet().iterator();
						while(it.hasNext()){
							Integer sequence = (Integer) it.next();
							WapPushSUBMIT mtSave = queue.getSubmitSave(sequence);
							logger.debug("the WapPush sequencel was:" + sequence);
							// If WAPPush message not clean up in time, resend it.(time is overdue then resend)
							if (Calendar.getInstance().getTimeInMillis() - mtSave.getSendTime().getTimeInMillis() > overTime){
								// Check if it was exceeding specified value of times to resend or not.
								if (mtSave.inData.MsgID < resend_Count){
									// save message into tempPool and resend submit.
									sequCollect.put(new Integer(mtSave.head.getSeqno()),new Integer(1));
								}else{
									//clean up message.
									sequCollect.put(new Integer(mtSave.head.getSeqno()),new Integer(0));
								}
							}
						}
						logger.debug("******************stop check msg while********************");
					}
					Iterator it = sequCollect.keySet().iterator();
					while(it.hasNext()){
						Integer sequence = (Integer) it.next();
						Integer flag = (Integer)sequCollect.get(sequence);
						if(flag.intValue() ==1){
							// Null means the entry was removed between the scan and now, so
							// nothing is resent.
							WapPushSUBMIT mt = queue.getAndMoveSubmitSave(sequence);
							if (mt != null){
								mt.inData.MsgID++;						
								ComFun.sendWapPush(mt);// resend WAPPush message.
							}
						}else{
							queue.haveAndmoveMsgid(sequence);// Clean up message.
						}
					}
					sequCollect.clear();
					//The given number was less than specified value of sign to check WAPPush message.
					if (queue.getSubmitSavePoolSize() < startCheckMsg){
						powerFlag.setStartCheckMsg(0);
					}else{
						powerFlag.setStartCheckMsg(1);
					}
					startTime = Calendar.getInstance();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}		
}
