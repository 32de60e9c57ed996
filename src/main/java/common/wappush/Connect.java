/*
 * Holds the single wap-push gateway connection as a singleton whose per-thread arrays have one
 * slot, so threadID must be 0. getConn runs a small state machine on status: 0 reconnects after
 * the configured delay and sends BIND, 1 reads the bind response, and 2 means bound. closeConn and
 * the reconnect step lock the same instance, so they never close sockets at the same time.
 */
package common.wappush;

import common.Config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import message.BIND;
import message.MsgHead;

import org.apache.log4j.Logger;

/**
 * This class adapt to connect with gateway server.
 */
public class Connect {

	private static Logger logger = Logger.getLogger(Connect.class);
	private static Config config = Config.getInstance();
	private static Connect instance = new Connect();
	private SocketChannel[] channel; // socket channel.
	private Socket[] cSocket; // socket.
	/**
	 * Static and package-visible, so other classes in the package can read it and force a
	 * reconnect by setting a slot to 0.
	 */
	static int[] status; // status of connection.	
	private WapPushPowerFlag powerFlag = WapPushPowerFlag.getInstance();
	
	private Connect(){
		int num = 1;
		status = new int[num];
		cSocket = new Socket[num];
		channel = new SocketChannel[num];
	}	


	/**
	 * Get an instance of connection.
	 * @return instance of Connect.
	 */
	public static Connect getInstance(){
		return instance;
	}
	

	/**
	 * Get the connection.
	 * @param threadID thread id.
	 * @param ip remote host address or name.
	 * @param port remote port.
	 * @param userName gateway user name.
	 * @param passwd gateway password.
	 * @return SocketChannel socket channel.
	 */
	public SocketChannel getConn(int threadID,String ip,int port,String userName,String passwd){
		ByteBuffer bb = null;
		// Every call starts from state 0, so an existing channel is always dropped and rebound.
		status[threadID] = 0;
		while(status[threadID] == 0 || status[threadID] == 1) { 
			// A non-zero power flag aborts the handshake and returns whatever channel is current,
			// possibly null.
			if (powerFlag.getFlag() != 0){
				return this.channel[threadID];
			}
			switch (status[threadID]) {						
			case 0:
				synchronized (this) {
					try {
						// The reconnect delay comes first, so even the first attempt waits.
						Thread.sleep(Long.parseLong(config.getDefault_reConn()));
						if (this.channel[threadID] != null) {
							this.channel[threadID].close();
							cSocket[threadID].close();
							this.channel[threadID] = null;
						}						
						cSocket[threadID] = connectServer(ip, port);					
						this.channel[threadID] = cSocket[threadID].getChannel();
						
						// send BIND command
						bb = new BIND().getBIND(userName, passwd); 	
						// Only a complete BIND write advances to state 1; a short write leaves
						// state 0 and the loop retries.
						if (this.channel[threadID].write(bb) == bb.capacity()) {
							status[threadID] = 1;
						}
					} catch (Exception e) {
						status[threadID] = 0;
						logger.error(this, e);
					}
				}
				break;
			case 1:				
					try{					
						// Reads the 12-byte header: length, command id and sequence number, each a
						// 4-byte int.
						bb = ByteBuffer.allocate(12);
						int nbytes = channel[threadID].read(bb);
						
						if (nbytes == 0){
							Thread.sleep(30);
						}else{						
							bb.flip();
							// receive bindresp
							if (nbytes != bb.capacity()) {
								logger.warn("receive bindresp error!");
								status[threadID] = 0; 
								Thread.sleep(Long.parseLong(config.getDefault_reConn()));
							}else{
								MsgHead head = new MsgHead();
								head.len = bb.getInt();
								head.commandid = bb.getInt();
								head.seqno = bb.getInt();
								logger.debug("head.len=" + head.len);
								bb = null;
																
								// The length must leave at least one body byte, and only this
								// command id is accepted; for example, a length of 13 gives a
								// 1-byte body holding the bind status.
								if (head.len <= 12 || head.commandid != 0x80000000) {
									logger.debug("receive not bindresp");
									status[threadID] = 0;
								}else{
									bb = ByteBuffer.allocate(head.len - 12);
									nbytes = channel[threadID].read(bb);
									logger.debug("nbytes=" + nbytes);
									bb.flip();
									if (nbytes != bb.capacity()) {
										logger.warn("receive bindresp error! body");
										status[threadID] = 0;
										Thread.sleep(Long.parseLong(config.getDefault_reConn()));
									}else{						
										// Only the first body byte is examined; a value of 0 means
										// the bind was accepted.
										byte bindStatus = bb.get();
										if (bindStatus == 0) {
											logger.debug("bind success:status="	+ bindStatus);
											logger.info("connection success.");
											status[threadID] = 2;
											powerFlag.setConnFlag(0);
										}else{
											logger.debug("bind failt:status="	+ bindStatus);
											logger.info("*************bind failure for WapPush's usename and passwd was wrong.!!!!! *****");				
											status[threadID] = 0; // connect and bind again
											Thread.sleep(Long.parseLong(config.getDefault_reConn()));
										}
									}
								}
							}										
					}
				}catch(Exception e){
					// Any exception during the read restarts from state 0 after the reconnect
					// delay.
					status[threadID] = 0;
					logger.error(this,e);
					try {
						Thread.sleep(Long.parseLong(config.getDefault_reConn()));
					} catch (Exception e1) {
					}
				}
			}
		}		
		return channel[threadID];
	}	
	

	/**
	 * Connect gateway server.
	 * @param ip remote host address or name.
	 * @param port remote port.
	 * @return Socket connected with Gate server.
	 * @throws Exception 
	 */
	private Socket connectServer(String ip,int port) throws Exception {
		
		 InetSocketAddress addr=new InetSocketAddress(ip,port);
		 SocketChannel channel = SocketChannel.open();
		 // Blocking mode makes connect return only once the connection is established or has
		 // failed.
		 channel.configureBlocking(true);
		 try {
			 channel.connect(addr);
		 } catch (Exception e) {
			 channel.close(); // else every try to connect keeps a socket
			 throw e;
		 }
		 
		 while (!channel.finishConnect()) 
		 {			
		   Thread.sleep(10);  
		 }
		 logger.debug("connection has been established!...");
		 return channel.socket();
	}
	

	/**
	 * Close the connection.
	 * @param threadID thread id.
	 */
	public void closeConn(int threadID){
		try{
			// Does not change status; callers reset it themselves.
			synchronized(this){
				if (channel[threadID] != null){
					channel[threadID].close();
					logger.debug("channel closed;");
					cSocket[threadID].close();
					logger.debug(cSocket[threadID] + "：was close；");
					// Clearing the slot keeps getConn and later closeConn calls from closing it
					// again.
					channel[threadID] = null;
				}
			}
		}catch(Exception e){
			logger.error(this,e);
		}
	}
	
		
	public SocketChannel getChannel(int threadID) {
		return channel[threadID];
	}

	public void setChannel(int threadID,SocketChannel channel) {
		this.channel[threadID] = channel;
	}
}
