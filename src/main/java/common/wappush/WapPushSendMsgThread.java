/*
 * Owns connection setup and all writes for one connection slot, driven by Connect.status. Status 0
 * asks Connect for a new connection, under a lock on the shared Connect. Status 2 makes each pass
 * write at most one submit, then at most one queued reply, then an active test once the interval
 * has elapsed. A submit is recorded in Queue's save pool by sequence number before it is written,
 * so the receive thread can match its response. A short write sets the slot status to 0, and the
 * next pass reconnects.
 */
package common.wappush;

import common.ComFun;
import common.Config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;

import message.ACTIVETEST;
import message.EXT;
import message.wappush.WapPushSUBMIT;

import org.apache.log4j.Logger;

/**
 * 发送线程
 * 
 */
public class WapPushSendMsgThread extends Thread {

	private static Logger logger = Logger
			.getLogger(WapPushSendMsgThread.class);

	private static Config config;

	/**
	 * Static, so all instances use the user name and password passed to the most recently
	 * constructed thread.
	 */
	private static String USERNAME;

	private static String PASSWORD;

	private static String ACTIVETEST_INTERVAL;

	/**
	 * Threshold for the save-pool size, read from config once when the class loads.
	 */
	private static int startCheckMsg;

	private int threadID;

	private String ip;

	private int port;

	private Connect conn = Connect.getInstance();

	private WapPushPool msgPool = WapPushPool.getInstance();

	private WapPushPowerFlag powerFlag = WapPushPowerFlag.getInstance();

	private Queue queue = Queue.getInstance();

	/**
	 * Starts at 0, so the first pass with status 2 sends an active test at once.
	 */
	private long m_activeTestTime;

	static {
		config = Config.getInstance();
		ACTIVETEST_INTERVAL = config.getACTIVETEST_INTERVAL();

		startCheckMsg = Integer.parseInt(config.getStartCheckMsg());
	}

	
	
	public WapPushSendMsgThread(int threadID, String ip, int port,
			String userName, String passwd) {
		this.threadID = threadID;
		this.ip = ip;
		this.port = port;
		USERNAME = userName;
		PASSWORD = passwd;
	}

	// 根据connstatus的状态决定此线程状态
	public void run() {

		SocketChannel channel = null;

		// 池的最大容量
		int containCount = Integer.parseInt(config.getDefault_poolNum());

		while (powerFlag.getFlag() == 0) {
			try {

				switch (Connect.status[threadID]) {

				case 0:
					// Locks the shared Connect, so threads that also lock it do not set up
					// connections at the same time.
					synchronized (conn) {
						channel = conn.getConn(threadID, ip, port, USERNAME,
								PASSWORD);
					}
					break;

				case 1:
					Thread.sleep(30);
					break;

				case 2:
					logger.debug("***************WapPush start send Msg***************");

					sendMsg(channel, containCount);
					sendResp(channel);
					sendTestPack(channel);
					break;

				case 3:

					// Closes this slot and sets flag 1, which ends both threads' loops.
					conn.closeConn(threadID);
					powerFlag.setFlag(1);
					break;

				default:

					break;

				}
			} catch (Exception e) {
				logger.error(this, e);
			}
		}
		// Flag 1 only logs here; the receive thread performs the exit. Flag 2 resets this slot to
		// disconnected and closes it.
		if (powerFlag.getFlag() == 1) {
			logger
					.error("*************bind failure for WapPush's usename and passwd was wrong or by you stop.!!!!! *****");
		} else if (powerFlag.getFlag() == 2) {
			logger.debug("************WapPush stop conn***************");
			powerFlag.setConnFlag(1);
			Connect.status[threadID] = 0;
			conn.closeConn(threadID);
		}
	}

	/*
	 * 从发送池取出submit并写入通道
	 */
	private void sendMsg(SocketChannel channel, int containCount) {
		try {

			int nbytes = 0;

			WapPushSUBMIT mt;

			if ((mt = msgPool.removeSUBMIT()) != null) {

				// Optional throttle in milliseconds from config. It is skipped when the value is
				// empty or "0".
				if (!"".equals(config.getDefault_submitSleep())
						&& !"0".equals(config.getDefault_submitSleep()))
					sleep(Integer.parseInt(config.getDefault_submitSleep()));
				ByteBuffer bb = mt.toByteBuffer();

				// Example with containCount 1000 and startCheckMsg 500. At a save-pool size of
				// 1200, the marker is set and the submit is not recorded, so its response will
				// later be discarded. At 600, the marker is set and the submit is recorded. At
				// 300, the marker is cleared and the submit is recorded.
				if (queue.getSubmitSavePoolSize() > containCount) {
					powerFlag.setStartCheckMsg(1);

				} else if (queue.getSubmitSavePoolSize() > startCheckMsg) {
					powerFlag.setStartCheckMsg(1);
					mt.setSendTime(Calendar.getInstance());
					queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
					logger.debug("submit was insert into submitSavePool.");
				} else {
					powerFlag.setStartCheckMsg(0);
					mt.setSendTime(Calendar.getInstance());
					queue.addSubmitSave(new Integer(mt.head.getSeqno()), mt);
					logger.debug("submit was insert into submitSavePool.");
				}

				// A write of fewer bytes than the buffer holds counts as a failure. The submit has
				// already left submitPool and is not put back.
				nbytes = channel.write(bb);
				if (nbytes != bb.capacity()) {
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
				} else {
					switch (mt.head.commandid) {

					case 8:
						logger.debug(new StringBuffer("WapPush submit success nbytes=")
								.append(nbytes).append(" ").append(mt)
								.toString());
						break;

					}
				}

			} else {
				// When submitPool is empty, this one-second sleep also delays sendResp and the
				// active-test check on every pass.
				Thread.sleep(1000);
			}

		} catch (Exception e1) {

			logger.error(e1);
		}
	}

	private void sendResp(SocketChannel channel) {
		ByteBuffer bb = null;
		try {
			EXT ext;
			// Writes one queued reply per pass. Its buffer was flipped when it was built, so the
			// whole 12-byte message is written.
			if ((ext = msgPool.removeEXT()) != null) {
				logger.debug("下行resp");
				bb = ext.getBb();
				int nbytes = channel.write(bb);
				if (nbytes != bb.capacity()) {
					logger.error("wapPush发送消息失败 ");
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
				} else {
					logger.debug(ComFun.getCommandid(ext.head.commandid));
				}
			}
		} catch (IOException e) {
			logger.error(e);
		}

	}

	private void sendTestPack(SocketChannel channel) {
		ByteBuffer bb = null;
		try {

			// The interval is in seconds, with a minimum of 2; for example, a setting of "1"
			// becomes 2, which is 2000 ms.
			int activeTestInterval = Integer.parseInt(ACTIVETEST_INTERVAL);
			if (activeTestInterval <= 2)
				activeTestInterval = 2;

			if ((System.currentTimeMillis() - m_activeTestTime) >= (activeTestInterval * 1000)) {
				// The timestamp is updated before the write, so a failed send is not retried until
				// the next interval.
				m_activeTestTime = System.currentTimeMillis();
				ACTIVETEST activeTest = new ACTIVETEST();
				bb = activeTest.getNextActiveTest();
				int nbytes = channel.write(bb);
				if (nbytes != bb.capacity()) {
					logger.debug("Send ActiveTest failure!");
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
				} else
					logger.debug("Send ActiveTest success.");
			}
		} catch (IOException e) {
			logger.error(e);
		}

	}
}
