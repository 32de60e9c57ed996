/*
 * Opens a blocking TCP connection to the server, sends a BIND message and waits for the bind
 * response, retrying until the bind succeeds or MmsPowerFlag's flag leaves 0. Per-thread state
 * lives in parallel arrays indexed by threadID: status, cSocket and channel. Each has length one,
 * so threadID must be 0. Connecting and closing share the instance's monitor. A successful bind
 * sets MmsPowerFlag's connFlag to 0, and getConn then returns the bound channel.
 */
package common.mms;

import common.Config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import message.BIND;
import message.MsgHead;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description:建立tcp连接
 * </p>
 */
public class Connect {

	private static Logger logger = Logger
			.getLogger(Connect.class);

	private static Config config;
	private static Connect instance;
	private SocketChannel[] channel;
	private Socket[] cSocket;
	/**
	 * States are 0 for connect and send BIND, 1 for waiting on the bind response and 2 for bound;
	 * the field is static but its array is created by the constructor.
	 */
	static int[] status;
	private MmsPowerFlag powerFlag = MmsPowerFlag.getInstance();

	static {
		config = Config.getInstance();
		instance = new Connect();
	}

	public static Connect getInstance() {
		return instance;
	}

	/**
	 * 与smgp服务器建立连接，并建立连接以后绑定到smgp服务器上
	 */
	public SocketChannel getConn(int threadID, String ip, int port,
			String userName, String passwd) {
		ByteBuffer bb = null;
		// Each call restarts at state 0, so a new connection is made even if one is open; case 0
		// closes the old one first.
		status[threadID] = 0;

		// The loop ends on state 2 or when the power flag stops; in the second case the returned
		// channel may be null or not yet bound.
		while ((status[threadID] == 0 || status[threadID] == 1)
				&& powerFlag.getFlag() == 0) {

			switch (status[threadID]) {
			case 0: synchronized (this) {
				try {
					// Sleeps default_reConn milliseconds before every attempt, including the
					// first.
					Thread.sleep(Long.parseLong(config.getDefault_reConn()));
					if (channel[threadID] != null) {
						channel[threadID].close();
						cSocket[threadID].close();
						channel[threadID] = null;
					}
					cSocket[threadID] = connectServer(ip, port);
					channel[threadID] = cSocket[threadID].getChannel();

					BIND bndMsg = new BIND();
					bb = bndMsg.getBIND(userName, passwd);
					// The state moves to 1 only if a single write reports the whole buffer
					// capacity; otherwise it stays 0 and the next iteration reconnects after
					// another sleep.
					if (channel[threadID].write(bb) == bb.capacity()) {
						status[threadID] = 1; // 开始连接
					}
				} catch (Exception e) {
					status[threadID] = 0;

					logger.error(this, e);
				}
			}

			break;
			case 1: // 异步连接
				try {
					// allocate ByteBuffer
					bb = ByteBuffer.allocate(12);

					// Reads the 12-byte header, three ints for length, command id and sequence
					// number, which ByteBuffer decodes big-endian by default.
					int nbytes = channel[threadID].read(bb);

					/*
					 * 如果读取的字节值为0，挂起30毫秒
					 */
					if (nbytes == 0) {
						Thread.sleep(30);
					}
					else {

						bb.flip();
						// A short read or -1 at end of stream counts as failure; bytes are not
						// accumulated across several reads.
						if (nbytes != bb.capacity()) {
							logger.warn("receive bindresp error!");
							status[threadID] = 0; // 处理异常
							Thread.sleep(Long.parseLong(config.getDefault_reConn()));
							break;
						}
						/*
						 * 读取BINDRESP消息，检查是否为命令BINDRESP
						 */
						MsgHead head = new MsgHead();
						head.len = bb.getInt();
						head.commandid = bb.getInt();
						head.seqno = bb.getInt();
						logger.debug(new StringBuffer("head.len=").append(head.len).
								toString());
						bb = null;

						// handle bindmsg
						if (head.len > 12 &&
								head.commandid == 0x80000000) {
							// head.len includes the 12 header bytes, so a len of 13 gives a
							// one-byte body that holds only the bind status.
							int bodyLen = head.len - 12;
							// A body larger than the socket's receive buffer is rejected before
							// any buffer is allocated.
							if (bodyLen > cSocket[threadID].getReceiveBufferSize()) {
								logger.warn("receive bindresp error! body");
								status[threadID] = 0; // 处理异常
								Thread.sleep(Long.parseLong(config.getDefault_reConn()));
								break;
							}
							bb = ByteBuffer.allocate(bodyLen);

							nbytes = channel[threadID].read(bb);
							logger.debug(new StringBuffer("nbytes=").append(nbytes).
									toString());
							bb.flip();
							if (nbytes != bb.capacity()) {
								logger.warn("receive bindresp error! body");
								status[threadID] = 0; // 处理异常
								Thread.sleep(Long.parseLong(config.getDefault_reConn()));
								break;
							}
							else {
								// Only the first body byte is examined; 0 means success, and any
								// other value reconnects after a sleep.
								byte bindStatus = bb.get();

								if (bindStatus == 0) {
									logger.debug(new StringBuffer("bind success:status=").
											append(bindStatus).toString());
									logger.info("connection success.");
									status[threadID] = 2; // 异步连接成功
									powerFlag.setConnFlag(0);
								}
								else {
									logger.debug(new StringBuffer("bind failt:status=").
											append(bindStatus).toString());
									logger.info("*************bind failure for MMS's usename and passwd was wrong.!!!!! *****");
									status[threadID] = 0; // 重新连接并绑定
									Thread.sleep(Long.parseLong(config.getDefault_reConn()));
								}

							}
						}
						else {
							logger.debug("receive not bindresp");
							status[threadID] = 0; // 处理异常
						}
					}

				} catch (Exception e) {
					// Any exception resets to state 0 and sleeps before the next try; a failure of
					// that sleep is ignored.
					status[threadID] = 0;
					logger.error(this, e);
					try {

						Thread.sleep(Long.parseLong(config.getDefault_reConn()));
					} catch (Exception ex) {
					}

				}

			// Case 1 has no break of its own, so control falls into default, which ends the
			// switch.
			default:
				break;
			}
		}

		return channel[threadID];

	}

	/**
	 * All three per-thread arrays get the same fixed length of one.
	 */
	private Connect() {
		int num = 1;
		status = new int[num];
		cSocket = new Socket[num];
		channel = new SocketChannel[num];
	}

	/**
	 * 连接smgp服务器
	 */
	private Socket connectServer(String ip, int port) throws Exception {
		InetSocketAddress addr = new InetSocketAddress(ip, port);
		SocketChannel channel = SocketChannel.open();
		// In blocking mode connect returns only once the connection is established or throws, so
		// the finishConnect loop below returns at once.
		channel.configureBlocking(true);
		try {
			channel.connect(addr);
		} catch (Exception e) {
			channel.close(); // 连接失败时关闭，否则每次重连都留下一个socket
			throw e;
		}
		while (!channel.finishConnect()) {
			Thread.sleep(10);
		}
		logger.debug(
				"connection has been established!...");
		// Returns the socket; getConn gets the channel back through its getChannel().
		return channel.socket();
	}

	/**
	 * 关闭与smgp服务器的连接，线程级
	 */
	public void closeConn(int threadID) {
		try {
			synchronized (this) {
				// Only the channel slot is nulled; cSocket keeps the closed socket until getConn
				// replaces it.
				if (channel[threadID] != null) {
					channel[threadID].close();
					logger.debug("channel closed;");
					cSocket[threadID].close();
					logger.debug(cSocket[threadID] + "：was close；");
					channel[threadID] = null;
				}
			}
		} catch (Exception e) {
			logger.error(this, e);
			System.out.println("&&&&&&&&&&&&&出现异常&&&&&&&&&&&&&&&&&&&&&&&&&&");
		}
	}

	public SocketChannel getChannel(int threadID) {
		return channel[threadID];
	}

	/**
	 * Replaces the slot without closing the channel that was there.
	 */
	public void setChannel(int threadID, SocketChannel channel) {
		this.channel[threadID] = channel;
	}


}
