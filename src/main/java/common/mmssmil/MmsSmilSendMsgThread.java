/*
 * Writes outgoing packets for one SMIL MMS link, driven by the slot's status in Connect. Status 0
 * connects and binds under a lock on the shared Connect. Status 2 runs one round per pass: at most
 * one submit from MmsSmilPool, one queued answer packet, and a link test when the interval has
 * passed. Each submit is saved in Queue under its sequence number before it is written, so the
 * read thread can match its answer, and the saved count drives the flow-control flag in
 * MmsSmilPowerFlag. Status 3 closes the link and raises the stop flag.
 */
package common.mmssmil;

import common.ComFun;
import common.Config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;

import message.ACTIVETEST;
import message.EXT;
import message.mmssmil.MmsSmilSUBMIT;

import org.apache.log4j.Logger;

/**
 * 下行消息线程，当有消息到来时发送进行发送
 */
public class MmsSmilSendMsgThread extends Thread {

	//静态变量引用
    private static Logger logger = Logger.getLogger(MmsSmilSendMsgThread.class);
	private static Config config = Config.getInstance();
	//用户名
	private static String USERNAME;
	//密码
	private static String PASSWORD;
	//发送测试包间隔	
	private static String ACTIVETEST_INTERVAL;
	//有多少下行开始检测流控
	private static int startCheckMsg;
	
	//连接使用的ID
	private int threadID;
	
	//连接到的服务器的ip地址
	private String ip;
	
	//端口号
	private int port;
	
	//连接类
	private Connect conn = Connect.getInstance();
	private MmsSmilPool msgPool = MmsSmilPool.getInstance();
	private MmsSmilPowerFlag powerFlag = MmsSmilPowerFlag.getInstance();
    private Queue queue = Queue.getInstance();

//    上次发送测试包时间
	private long m_activeTestTime;

	static{
		// Read once when the class loads; an unparsable startCheckMsg makes class loading fail.
		ACTIVETEST_INTERVAL = config.getACTIVETEST_INTERVAL();
		startCheckMsg = Integer.parseInt(config.getStartCheckMsg());
	}
	
	public MmsSmilSendMsgThread(int threadID, String ip,int port,String userName,String passwd) {
		this.threadID = threadID;
		this.ip = ip;
		this.port = port;
		// USERNAME and PASSWORD are static, so each constructor call overwrites them for every
		// instance, and all threads bind with the last values given.
		USERNAME = userName;
		PASSWORD = passwd;
	}
	
	public void run(){
	    SocketChannel channel = null;     
        int containCount = Integer.parseInt(config.getDefault_poolNum());
		while(powerFlag.getFlag() == 0){
			try{
				switch(Connect.status[threadID]){
				case 0://当处在第一次进入或者断链后进入
					// Locking conn keeps the threads that share the Connect singleton from running
					// getConn at the same time.
					synchronized(conn){
						channel = conn.getConn(threadID, ip, port, USERNAME, PASSWORD);
					}
                    break;
				case 1:
                    Thread.sleep(30);
					break;
				case 2:
					logger.debug("***************start send Msg***************");
					// Sends one submit, then one queued answer, then a link test if one is due, on
					// each pass; when no submit is waiting sendMsg sleeps a second, which also
					// spaces out the answers.
					sendMsg(channel, containCount);
					sendResp(channel);
					sendTestPack(channel);//发送检测包
					break;
				case 3://断开连接
					conn.closeConn(threadID);
					powerFlag.setFlag(1);
					break;
				}
			} catch (Exception e){
				logger.error(this,e);
			} 
		}

		// Flag 1 ends with only a log line; flag 2 closes the link, raises the conn flag and puts
		// the slot back to 0.
		if(powerFlag.getFlag() == 1){
			 logger.error("*************bind failure for MMS's usename and passwd was wrong or by you stop.!!!!! *****");
		}else if (powerFlag.getFlag() == 2){
            logger.debug("************stop conn***************");
            powerFlag.setConnFlag(1);
            Connect.status[threadID] = 0;
            conn.closeConn(threadID);
        }
	}

	/**
     * 下行消息，在从下行消息队列中取出，发送到客户端
     */
    private void sendMsg(SocketChannel channel, int containCount){
		try{
		    //发送SUBMIT
		    MmsSmilSUBMIT mt;
		    // removeSUBMIT returns null when nothing is waiting, and the thread then sleeps a
		    // second.
		    if((mt = msgPool.removeSUBMIT()) != null){
                // submitSleep is a pause in milliseconds before each submit, and empty or "0"
                // means no pause. A non-number throws into the catch below, and the submit already
                // taken from the pool is lost.
                if(!"".equals(config.getDefault_submitSleep()) && !"0".equals(config.getDefault_submitSleep()) ){
                    sleep(Integer.parseInt(config.getDefault_submitSleep()));
                }
                ByteBuffer bb = mt.toByteBuffer();
                // Flow control: above containCount pending submits the flag is raised and this
                // submit is written without being saved, so its answer will not be matched. Above
                // startCheckMsg the flag is raised and the submit is saved. Otherwise the flag is
                // cleared and the submit is saved.
                if(queue.getSubmitSavePoolSize() > containCount){
                    powerFlag.setStartCheckMsg(1);
                }else{
                    if(queue.getSubmitSavePoolSize() > startCheckMsg){//流控检测
                        powerFlag.setStartCheckMsg(1);
						// 提交成功包赋发送时间
					    mt.setSendTime(Calendar.getInstance());
                        // The submit is saved before it is written, so its answer cannot arrive
                        // ahead of the entry; a sequence number that is already present keeps the
                        // earlier submit.
                        queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
                        logger.debug("submit was insert into submitSavePool.");
                    }else{
                        powerFlag.setStartCheckMsg(0);
                        mt.setSendTime(Calendar.getInstance());
                        queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
                        logger.debug("submit was insert into submitSavePool.");
                    }
                }                
				int i = 0;
				int pakLen = bb.capacity();
				int nbytes = 0;
				// Tries up to 10 writes, and after a partial write copies the unsent rest into a
				// new buffer. Example: a 500-byte packet with 300 bytes written leaves pakLen 200,
				// and the 200 bytes from position 300 become the next buffer. Whatever is left
				// after 10 tries is not sent.
				while(pakLen != 0 && i < 10 ){
					i++;
					nbytes = channel.write(bb);
					logger.debug(new StringBuffer("mms write nbytes was:").append(nbytes).toString());
					pakLen = pakLen - nbytes;
                    if(pakLen == 0){
                        break; 
                    }
					byte[] b = new byte[pakLen];
					bb.get(b);
					bb = ByteBuffer.allocate(pakLen);
					bb.put(b);
					bb.flip();
				}
				// Only command 6, a submit, gets the success log line.
				switch(mt.head.commandid){
				case 6:
    				logger.debug(new StringBuffer("submit success nbytes=")
    				.append(nbytes).append(" ").append(mt).toString());
					break;
				default:
					break;
				}
		    }else{
		        Thread.sleep(1000);
		    }
			
		}catch(Exception e){
			logger.error(this, e);
		}
	}
	
	private void sendResp(SocketChannel channel){
	    ByteBuffer bb = null;
		try {
			EXT ext;
			// EXT packets are the answers built by the read thread, already flipped; a single
			// write must send them whole, or the link is marked for reconnect.
			if((ext = msgPool.removeEXT()) != null){
			    logger.debug("下行resp");
				bb = ext.getBb();
				int nbytes = channel.write(bb);
				if(nbytes != bb.capacity()){
				    logger.error(new StringBuffer("发送检测包失败 nbytes=")
				    .append(nbytes).toString());
				    powerFlag.setConnFlag(1);//断链重连标志
				    Connect.status[threadID] = 0;
				}else{
    				logger.debug(ComFun.getCommandid(ext.head.commandid));
				}
			}
		} catch (IOException e)
		{
		    logger.error(e);
		}
	}
	/**
	 * 发送测试包
	 *
	 */
	private void sendTestPack(SocketChannel channel)
		{
        ByteBuffer bb = null;
		try {
			//从配置文件中取得活动检测间隔
			int activeTestInterval = Integer.parseInt(ACTIVETEST_INTERVAL);
			
			// The interval is in seconds and never below 2, so "30" gives 30000 ms. A non-number
			// throws past the IOException catch into run's catch.
			if (activeTestInterval <= 2)
			{
				activeTestInterval = 2;
			}
			//判断是否到活动检测间隔
			if (System.currentTimeMillis() - m_activeTestTime >= activeTestInterval * 1000)
			{
				m_activeTestTime = System.currentTimeMillis();
				ACTIVETEST activeTest = new ACTIVETEST();
				bb = activeTest.getNextActiveTest();
				int nbytes = channel.write(bb);
				// A short write marks the link for reconnect.
				if(nbytes != bb.capacity()){
				    logger.debug("Send ActiveTest failure!");
				    powerFlag.setConnFlag(1);//断链重连标志
				    Connect.status[threadID] = 0;
				}else{
				    logger.debug("Send ActiveTest success.");
				}
				
			}
		} catch (IOException e)
		{
		    logger.error(e);
		}
	}
}
