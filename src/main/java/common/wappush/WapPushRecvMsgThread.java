/*
 * Reads framed messages from the SocketChannel of one connection slot and turns them into pool
 * entries or protocol replies. Each message is a 12-byte header (length, command id, sequence
 * number) followed by length-12 body bytes. choosePool reads the body and routes by command id.
 * Any short read or I/O error sets connFlag to 1 and the slot status to 0, which makes the send
 * thread reconnect. A new entry is dropped with an error log when its target pool already holds
 * poolNum items.
 */
package common.wappush;

import common.Config;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import message.EXT;
import message.MsgHead;
import message.wappush.WapPushDELIVER;
import message.wappush.WapPushSUBMIT;
import message.wappush.WapPushSUBMIT_RESP;

import org.apache.log4j.Logger;

/**
 * 接收线程
 * 
 */
public class WapPushRecvMsgThread extends Thread {

	private static Logger logger = Logger.getLogger(WapPushRecvMsgThread.class);

	private static Config config;


	private int threadID;

	private Connect conn = Connect.getInstance();

	private WapPushPool msgPool = WapPushPool.getInstance();

	private Queue queue = Queue.getInstance();

	private WapPushPowerFlag powerFlag = WapPushPowerFlag.getInstance();

	static {
		config = Config.getInstance();
	}

	public WapPushRecvMsgThread(int threadID) {
		this.threadID = threadID;
	}

	/*
	 * 主循环按threadID读取连接状态，状态为2时读取消息，3时置退出标志，其余情况sleep
	 */
	public void run() {

		SocketChannel channel = null;

		// 池的最大容量
		int containCount = Integer.parseInt(config.getDefault_poolNum());

		// Loops until some thread sets the flag to a non-zero value. Afterwards, flag 1 ends the
		// whole JVM, while other values only end this thread.
		while (powerFlag.getFlag() == 0) {
			try {
				// Polls about once a second until Connect reports a non-zero status for this slot.
				while (channel == null) {
					try {
						Thread.sleep(1000);
						if (Connect.status[threadID] != 0) {
							channel = conn.getChannel(threadID);
						}
						Thread.sleep(30);
					} catch (InterruptedException e) {
						logger.warn(this, e);
					}
				}

				// Fetched again on every pass, so the loop uses the channel a reconnect puts in
				// place.
				channel = conn.getChannel(threadID);
				switch (Connect.status[threadID]) {
				case 0:

					Thread.sleep(1000);
					break;
				case 1:

					Thread.sleep(1000);
					break;
				case 2:

					if (channel.isOpen())
						getMsg(channel, containCount);
					break;
				case 3:

					// Setting 1 stops this loop and the send thread's loop, and leads to
					// System.exit below.
					powerFlag.setFlag(1);
					break;
				default:
					Thread.sleep(30);
				}

			} catch (Exception e) {
				logger.error(this, e);
			}
		}
		if (powerFlag.getFlag() == 1)
			System.exit(0);
	}

	/**
	 * Reads exactly one message per call. The 12-byte header may arrive in pieces, so reading
	 * continues while bytes keep coming. For example, reads of 5 and then 7 bytes give position
	 * 12, which matches the capacity. Reads of 5 and then 0 leave nbytes at 5, which is treated as
	 * a broken stream.
	 */
	private void getMsg(SocketChannel channel, int containCount) {
		logger
				.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@WapPush getMsG was run"
						+ channel.isOpen());
		try {
			int nbytes = 0;

			ByteBuffer bb = ByteBuffer.allocate(12);
			nbytes = channel.read(bb);
			while (nbytes > 0 && bb.hasRemaining() && channel.read(bb) > 0) {
				nbytes = bb.position(); // 消息头可能分几次到达
			}
			bb.flip();
			if (nbytes > 0) {
				if (nbytes != bb.capacity()) {
					logger.warn(new StringBuffer("nbytes=").append(nbytes)
							.append(", socket read error! head").toString());
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
					return;
				}
				choosePool(channel, bb, containCount);
			} else if (nbytes == 0) {
				Thread.sleep(1000);
			} else {
				powerFlag.setConnFlag(1);
				Connect.status[threadID] = 0;
			}

		} catch (Exception e) {
			powerFlag.setConnFlag(1);
			Connect.status[threadID] = 0;
			logger.error(this, e);
		}
	}

	private void choosePool(SocketChannel channel, ByteBuffer bb,
			int containCount) {

		try {

			MsgHead head = new MsgHead();
			// ByteBuffer defaults to big-endian, so the header fields are decoded in network byte
			// order.
			head.len = bb.getInt();
			head.commandid = bb.getInt();
			head.seqno = bb.getInt();
			int nbytes = 0;
			bb = null;
			// Only messages longer than the header have a body to read. For len 12 or less, bb
			// stays null.
			if (head.len > 12) {
				// A body longer than the socket's receive buffer size is treated as corrupt
				// framing. For example, with a 65536-byte buffer, len 70000 forces a reconnect
				// instead of a large allocation.
				if (head.len - 12 > channel.socket().getReceiveBufferSize()) {
					// WAPPUSH包不会这样长：断链重连
					logger.warn("socket read error! head.len=" + head.len);
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
					return;
				}
				bb = ByteBuffer.allocate(head.len - 12);
				nbytes = channel.read(bb);
				while (nbytes > 0 && bb.hasRemaining() && channel.read(bb) > 0) {
					nbytes = bb.position(); // 消息体可能分几次到达
				}
				bb.flip();
				if (nbytes != bb.capacity()) {
					logger.warn("socket read error! body");
					powerFlag.setConnFlag(1);
					Connect.status[threadID] = 0;
					return;
				}
			}

			// 0x80000002 is only logged because it has the same command id that dealActiveTest
			// sends in reply to command 2. Commands 4 and 5 are both handled as delivers.
			switch (head.commandid) {
			case 0x80000002:

				logger.debug("activeTestResp");
				break;
			case 0x80000008:

				dealSubmitResp(head, bb, containCount);
				break;
			case 2:
				dealActiveTest(head, bb, containCount);
				break;
			case 4:
				dealDeliver(head, bb, containCount);
				break;
			case 5:
				dealDeliver(head, bb, containCount);
				break;

			default:

				logger.error("收到错误格式消息！");
				break;
			}
		} catch (Exception e) {
			logger.error(this, e);
		}

	}

	/**
	 * The body holds one result byte followed by two ints. On result 0, the saved submit with the
	 * same sequence number is taken out of Queue and its fields are copied into the response. The
	 * request identifier joins the unpadded lowercase hex of both ints; for example, 0x1A and 0xFF
	 * give "1aff". The response is queued only when config UseSubmitResp is "1" and the pool has
	 * room. An unknown sequence number is discarded with an info log. A non-zero result only logs
	 * an error and leaves the saved submit in place.
	 */
	private synchronized void dealSubmitResp(MsgHead head, ByteBuffer bb,
			int containCount) {
		byte submitResult = bb.get();
		int msgid1 = bb.getInt();
		int msgid2 = bb.getInt();
		if (submitResult == 0) {
			WapPushSUBMIT mtGet = queue.getAndMoveSubmitSave(new Integer(head
					.getSeqno()));
			if (mtGet != null) {
				WapPushSUBMIT_RESP submitResp = new WapPushSUBMIT_RESP();
				submitResp.setHead(head);
				submitResp.setResult(submitResult);
				submitResp.setRequestIdentifier(Integer.toHexString(msgid1)
						+ Integer.toHexString(msgid2));
				submitResp.setDest_terminal_Id(mtGet.getDest_terminal_Id());
				submitResp.setSrc_id(mtGet.getSrc_id());
				submitResp.setMsg_Content(mtGet.getMsg_Content());
				submitResp.setURL_Content(mtGet.getURL_Content());
				submitResp.setSendId(mtGet.getSendId());

				if (msgPool.getSubmitRespSize() < containCount) {
					if ("1".equals(config.getUseSubmitResp()))
						msgPool.addSUBMIT_RESP(submitResp);
				} else
					logger.error("WapPush submitPoolResp was full !!!");
				logger.debug(new StringBuffer("WapPush submit success:")
						.append(submitResp.getRequestIdentifier()).append(",")
						.append(submitResp.getResult()).append(",").append(
								submitResp.getDest_terminal_Id()).append(",")
						.append(submitResp.getURL_Content()).append(",").append(
								submitResp.getMsg_Content()).toString());

			} else
				logger
						.info(new StringBuffer(
								">>>>>>>>>>>>>>>WapPUsh 抛掉resp>>>>>>>>>>>>>>>>>>>>>>>>>>")
								.append("+head.seqno=").append(head.seqno)
								.toString());
		} else {
			logger.error(new StringBuffer(
					">>>>>>>>>>>>>>>错误格式>>>>>>>>>>>>>>>>>>>>>>>>>>").append(
					submitResult).toString());
		}

	}

	/**
	 * Parses the body into a deliver, then builds a header-only 12-byte reply with command
	 * 0x80000005 and the same sequence number for the send thread to write. The reply and the
	 * deliver are checked against their own pools separately, so one can be queued while the other
	 * is dropped.
	 */
	private synchronized void dealDeliver(MsgHead head, ByteBuffer bb,
			int containCount) {
		try {
			WapPushDELIVER deliver = new WapPushDELIVER();
			deliver.toDELIVER(bb);
			deliver.setHead(head);
			EXT resp = new EXT();
			resp.head.len = 12;
			resp.head.commandid = 0x80000005;
			resp.head.seqno = head.seqno;

			bb = ByteBuffer.allocate(resp.head.len);
			bb.putInt(resp.head.len);
			bb.putInt(resp.head.commandid);
			bb.putInt(resp.head.seqno);
			bb.flip();
			resp.setBb(bb);

			if (msgPool.getExtPoolSize() < containCount)
				msgPool.addEXT(resp);
			else
				logger
						.error("WapPush extPool was full!!! The message was throw.");

			if (msgPool.getDeliverPoolSize() < containCount)
				msgPool.addDELIVER(deliver);
			else
				logger
						.error("WapPush deliverPool was full!!! The message was throw.");

		} catch (Exception e) {
			logger.error(this, e);
		}
	}

	/**
	 * Answers an incoming command 2 with a header-only 0x80000002 reply that carries the same
	 * sequence number. The reply is queued in extPool, so it goes out on the send thread's next
	 * sendResp pass.
	 */
	private synchronized void dealActiveTest(MsgHead head, ByteBuffer bb,
			int containCount) {

		EXT activeTestresp = new EXT();
		activeTestresp.head.len = 12;
		activeTestresp.head.commandid = 0x80000002;
		activeTestresp.head.seqno = head.seqno;
		bb = ByteBuffer.allocate(activeTestresp.head.len);
		bb.putInt(activeTestresp.head.len);
		bb.putInt(activeTestresp.head.commandid);
		bb.putInt(activeTestresp.head.seqno);
		bb.flip();
		activeTestresp.setBb(bb);
		if (msgPool.getExtPoolSize() < containCount)
			msgPool.addEXT(activeTestresp);
		else
			logger.error("WapPush extPool was full!!!");
	}
}
