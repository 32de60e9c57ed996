/*
 * Runs one gateway session loop for outgoing SMS. While the shared PowerFlag reads 0, it
 * dispatches on Connect.status for its threadID. When the status is 0 it connects. When it is 2 it
 * sends one queued SUBMIT, one queued EXT response and, if due, an ActiveTest on the channel from
 * the last connect. Any short or failed write sets the connection flag and resets the status to 0,
 * so the next pass reconnects. Each sent SUBMIT is recorded in the SmsPool save pool by sequence
 * number, and the pool size decides the start-check flag.
 */
package common.sms;

import common.ComFun;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.ResourceBundle;

import message.ACTIVETEST;
import message.EXT;
import message.sms.SUBMIT;

import org.apache.log4j.Logger;

/**
 * This class adapt to send behave of SMS.
 */
public class SmsSendMsgThread extends Thread {
	
	private static Logger logger = Logger.getLogger(SmsSendMsgThread.class);
	private ResourceBundle pro = null;
	private String USERNAME;
	private String PASSWORD;
	private String default_submitSleep = "0";
	private String default_poolNum = "500";
	private String ACTIVETEST_INTERVAL = "30";
	/**
	 * Save-pool size above which the start-check flag is raised to 1 while the SUBMIT is still
	 * saved.
	 */
	private int startCheckMsg = 100;
	private int threadID;
	private String ip;
	private int port;
	
	private Connect conn = Connect.getInstance();
	private SmsPool msgPool = SmsPool.getInstance();
	private PowerFlag powerFlag = PowerFlag.getInstance();
	private SmsPool queue = SmsPool.getInstance();
	/**
	 * Starts at 0, so the first sendTestPack call always sends an ActiveTest.
	 */
	private long m_activeTestTime;
	
	public SmsSendMsgThread(int threadID, String ip,int port, String userName,String passwd){
		this.threadID = threadID;
		this.ip = ip;
		this.port = port;
		USERNAME = userName;
		PASSWORD = passwd;
		// If the bundle or a key is missing, the exception skips the remaining assignments, so
		// those fields keep their defaults; a non-numeric startCheckMsg ends up here too.
		try{
			pro = ResourceBundle.getBundle("thirdparty");
			ACTIVETEST_INTERVAL = pro.getString("ACTIVETEST_INTERVAL");// gets time interval of check.
			startCheckMsg = Integer.parseInt(pro.getString("startCheckMsg"));// gets initial value of SMS check.
			default_submitSleep = pro.getString("default_submitSleep");
			default_poolNum= pro.getString("default_poolNum");
			
		}catch(Exception e){
			logger.info("The API's property was not found!!" + e);
		}
		
	}

	/**
	 * Start to send submit.
	 */
	public void run(){
		SocketChannel channel = null;
		int containCount=500;
		try{
			// containCount stays 500 when default_poolNum does not parse as an int.
			containCount = Integer.parseInt(default_poolNum);// gets the maximum value of SMS check. 
		}catch(Exception e){
			logger.info("The API's property was not found!!" + e);
		}
		
		// Case 3 sets the flag to 1, which ends this loop; status values other than 0, 2 and 3
		// make the loop spin without doing anything.
		while(powerFlag.getFlag() == 0){
			try{			
				switch (Connect.status[threadID]){
				case 0:
					logger.debug("**********start connect*****************");
					// Connect is shared by every sending thread, so connecting is serialized on
					// it.
					synchronized(conn){
						channel = conn.getConn(threadID,ip,port,USERNAME,PASSWORD);
					}
					break;
				case 2:
					logger.debug("***************start send Msg***************");
					// All three steps run in this order on every pass; each one may reset the
					// status, and later steps still run in the same pass.
					sendMsg(channel,containCount);
					sendResp(channel);
					sendTestPack(channel);					
					break;
				case 3:
					conn.closeConn(threadID);
					powerFlag.setFlag(1);
					break;
				}
			}catch(Exception ex){
				logger.error(this,ex);
			}
		}
		// On flag 2 the connection is closed and the status is reset to 0, so a later run begins
		// by connecting.
		if(powerFlag.getFlag()==1){
			logger.error("*************bind failure for SMS's usename and passwd was wrong or by you stop.!!!!! *****");
		}else if(powerFlag.getFlag()==2){
			logger.debug("************sms stop conn***************");
			powerFlag.setConnFlag(1);
			Connect.status[threadID] = 0;
			conn.closeConn(threadID);
		}	
	}
	

	/**
	 * Send SUBMIT message to gateway server.
	 * @param channel socket channel.
	 * @param containCount SMS check for SUBMIT message.
	 */	
	private void sendMsg(SocketChannel channel,int containCount){
		try {
			SUBMIT mt;
			if((mt=msgPool.removeSUBMIT()) != null){
				// A non-empty, non-zero value is a pause in milliseconds before each SUBMIT; a
				// non-numeric value throws and resets the connection.
				if (!("".equals(default_submitSleep)) && !("0".equals(default_submitSleep))){
					sleep(Integer.parseInt(default_submitSleep));
				}
					ByteBuffer bb = mt.toByteBuffer();
										
					int nbytes=0;
					// With containCount 500 and startCheckMsg 100, a pool size of 50 sets the flag
					// to 0 and saves, 150 sets it to 1 and saves, and 600 sets it to 1 without
					// saving.
					if (queue.getSubmitSavePoolSize()>containCount){
						powerFlag.setStartCheckMsg(1);
						logger.error("**********************submitSave pool was full!!********************");
					}else if (queue.getSubmitSavePoolSize()>startCheckMsg){
							powerFlag.setStartCheckMsg(1);
							mt.setSendTime(Calendar.getInstance());
							queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
							logger.debug("submit was insert into submitSavePool.");
					}else{
							powerFlag.setStartCheckMsg(0);
							mt.setSendTime(Calendar.getInstance());
							queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
							logger.debug("submit was insert into submitSavePool.");
					}
					// The write runs in all three branches, including the full-pool case where the
					// message is not recorded.
					nbytes = channel.write(bb);
				
				// A write shorter than the whole buffer counts as a broken connection.
				if (nbytes != bb.capacity()) {
						powerFlag.setConnFlag(1);
						Connect.status[threadID] =0;
						logger.error("******************send sms was wrong!!*********************");
				}else{
					switch (mt.head.commandid){
						case 3:
							logger.debug("submit success nbytes=" + nbytes + " " + mt);							
							break;
					}
				}
		}else{
			// With nothing queued, this one-second wait also delays the EXT and ActiveTest steps
			// of this pass.
			Thread.sleep(1000);	
		}
	}catch (Exception e1) {
		powerFlag.setConnFlag(1);
		Connect.status[threadID] =0;
		logger.error(e1);
		}
	}
	
	/**
	 * Send RESP message to gateway server.
	 * @param channel socket channel.
	 */				
	private void sendResp(SocketChannel channel){
		ByteBuffer bb = null;
		try{
				EXT ext;
				// At most one EXT is sent per pass.
				if((ext=msgPool.removeEXT())!=null){
					logger.debug("下行resp");
					bb = ext.getBb();
					
					int nbytes = channel.write(bb);
					if (nbytes != bb.capacity()){
						logger.error("发送检测包失败 nbytes=" + nbytes);
						powerFlag.setConnFlag(1);
						Connect.status[threadID] =0;
					}else{
						logger.debug(ComFun.getCommandid(ext.head.commandid));
					}					
				}	
			
		}catch(IOException e){
			logger.error(e);
			powerFlag.setConnFlag(1);
			Connect.status[threadID] =0;
		}
	}
	
	/**
	 * Send ActiveTest message.
	 * @param channel socket channel.
	 */
	private void sendTestPack(SocketChannel channel){
		ByteBuffer bb = null;
		try {
			int activeTestInterval = Integer.parseInt(ACTIVETEST_INTERVAL);
			// Intervals below 2 are raised to 2; "1" becomes 2000 ms between ActiveTests.
			if (activeTestInterval <= 2) {
				activeTestInterval = 2;
			}
			// Send ActiveTest message once the interval has elapsed.
			if (System.currentTimeMillis() - m_activeTestTime >= activeTestInterval * 1000) {
				// The time is stamped before the write, so the next attempt waits a full interval
				// even after a failure.
				m_activeTestTime = System.currentTimeMillis();
				ACTIVETEST activeTest = new ACTIVETEST();
				bb = activeTest.getNextActiveTest();					
				int nbytes = channel.write(bb);
				if (nbytes != bb.capacity()) {
					logger.debug("Send ActiveTest failure!");
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
				} else {
					logger.debug("Send ActiveTest success.");
				}						
			}
		} catch (IOException e) {
			logger.error(e);
			powerFlag.setConnFlag(1);
			Connect.status[threadID] = 0;
		}
	}
	
}
