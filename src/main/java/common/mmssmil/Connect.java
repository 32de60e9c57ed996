/*
 * Opens and binds one TCP connection per worker slot to the MMS gateway, kept in a singleton whose
 * arrays are sized by the THREADNUM setting. getConn drives a per-slot state machine in status: 0
 * means connect and send BIND, 1 means read and check the bind response, 2 means bound. A
 * successful bind also sets the connection flag in MmsSmilPowerFlag to 0. Slots are addressed by
 * threadID, which must be below THREADNUM, and the connect step and closeConn hold this object's
 * lock while closing or replacing a slot's channel.
 */
package common.mmssmil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ResourceBundle;

import message.BIND;
import message.MsgHead;

import org.apache.log4j.Logger;

public class Connect {
    private static Logger logger = Logger.getLogger(Connect.class);
    private static Connect instance = new Connect();
    private SocketChannel[] channel;
    private Socket[] cSocket;
    /**
     * Per-slot state, static so every caller sees one array; holds the values 0, 1 and 2 used by
     * getConn.
     */
    static int[] status;// 连接状态标记

    private ResourceBundle pro = ResourceBundle.getBundle("thirdparty");
    private MmsSmilPowerFlag powerFlag = MmsSmilPowerFlag.getInstance();

    public static Connect getInstance() {
        return instance;
    }

    private Connect() {
        String num = pro.getString("THREADNUM");
        status = new int[Integer.parseInt(num)];
        cSocket = new Socket[Integer.parseInt(num)];
        channel = new SocketChannel[Integer.parseInt(num)];
    }

    /**
     * Loops until the slot reaches state 2 or the run flag leaves 0, going back to state 0 after
     * any failure with a default_reConn pause, and returns the slot's channel at that point, which
     * is not bound if the loop ended on the run flag.
     */
    public SocketChannel getConn(int threadID, String ip, int port,
                                 String userName, String passwd) {
        ByteBuffer bb = null;

        int nbytes;// 取回读的字节数
        status[threadID] = 0;
        while ((status[threadID] == 0 || status[threadID] == 1) && powerFlag.getFlag() == 0) {
            switch (status[threadID]) {
                case 0:// 初始状态，调用connectServer（）函数连接服务器，
                    // The reconnect pause is taken inside the lock, so slots reconnecting at the
                    // same time take turns.
                    synchronized (this) {
                        try {
                            Thread.sleep(Long.parseLong(pro.getString("default_reConn")));
                            // Any previous connection in this slot is closed before a new one is
                            // made.
                            if (channel[threadID] != null) {
                                channel[threadID].close();
                                cSocket[threadID].close();
                                channel[threadID] = null;
                            }
                            cSocket[threadID] = connectServer(ip, port);
                            channel[threadID] = cSocket[threadID].getChannel();
                            BIND command = new BIND();
                            bb = command.getBIND(userName, passwd);
                            nbytes = channel[threadID].write(bb);
                            // Only a complete write of the BIND buffer moves on to state 1; a
                            // partial write leaves state 0 and the whole connect is repeated.
                            if (nbytes == bb.capacity()) {
                                status[threadID] = 1;
                            }
                        } catch (Exception e) {
                            status[threadID] = 0;
                            logger.error(this, e);
                        }
                    }
                    break;

                case 1:// 已连接但未绑定状态，读取bind的返回值
                    try {
                        // The response header is three ints: length, command id and sequence
                        // number.
                        bb = ByteBuffer.allocate(12);
                        nbytes = channel[threadID].read(bb);
                        if (nbytes == 0) {
                            Thread.sleep(30);
                            continue;
                        }
                        bb.flip();
                        // A read shorter than 12 bytes counts as a failed bind and sends the slot
                        // back to reconnect.
                        if (nbytes != bb.capacity()) {
                            logger.warn("receive bindresp error!");
                            status[threadID] = 0;
                            Thread.sleep(Long.parseLong(pro.getString("default_reConn")));
                            continue;
                        } else {
                            MsgHead head = new MsgHead();
                            head.len = bb.getInt();
                            head.commandid = bb.getInt();
                            head.seqno = bb.getInt();
                            logger.debug(new StringBuffer("head.len=").append(head.len).toString());
                            bb = null;
                            // Only a bind response (command id 0x80000000, a negative Java int)
                            // that has a body is accepted; e.g. len 13 means a 1-byte body is read
                            // next.
                            if ((head.len > 12)
                                    && (head.commandid == 0x80000000)) {
                                bb = ByteBuffer.allocate(head.len - 12);
                                nbytes = channel[threadID].read(bb);
                                logger.debug(new StringBuffer("nbytes=").append(nbytes).toString());
                                bb.flip();
                                if (nbytes != bb.capacity()) {
                                    logger.warn("receive bindresp error! body");
                                    status[threadID] = 0;
                                    Thread.sleep(Long.parseLong(pro.getString("default_reConn")));
                                    continue;
                                }
                                // The first body byte is the bind result; 0 is success, and any
                                // other value is retried as wrong credentials.
                                byte bindStatus = bb.get();

                                if (bindStatus == 0) {
                                    logger
                                            .debug(new StringBuffer("bind success:status=").append(bindStatus).toString());
                                    logger.info("connection success.");
                                    status[threadID] = 2;
                                    powerFlag.setConnFlag(0);
                                } else {
                                    logger.debug(new StringBuffer("bind failt:status=").append(bindStatus).toString());
                                    logger.info("*************bind failure for MMS's usename and passwd was wrong.!!!!! *****");
                                    status[threadID] = 0; // 重新连接并绑定
                                    Thread.sleep(Long.parseLong(pro.getString("default_reConn")));
                                    continue;
                                }
                            } else {
                                logger.debug("receive not bindresp");
                                status[threadID] = 0;
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        // Any read error resets to state 0 after the reconnect pause; an exception
                        // from that pause itself is ignored.
                        status[threadID] = 0;
                        logger.error(this, e);
                        try {
                            Thread.sleep(Long.parseLong(pro.getString("default_reConn")));
                        } catch (Exception e1) {
                        }
                    }
                    break;
            }
        }
        return channel[threadID];
    }

    private Socket connectServer(String ip, int port) throws Exception {

        InetSocketAddress addr = new InetSocketAddress(ip, port);
        SocketChannel channel = SocketChannel.open();
        // 设置为阻塞工作方式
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
        logger.debug("connection has been established!...");
        // The socket is returned, and getConn takes its channel back from it with getChannel.
        return channel.socket();
    }

    /**
     * Closes both the channel and its socket and empties the slot; errors are logged and not
     * rethrown.
     */
    public void closeConn(int threadID) {
        try {
            synchronized (this) {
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
     * Replaces the slot without closing any channel already there.
     */
    public void setChannel(int threadID, SocketChannel channel) {
        this.channel[threadID] = channel;
    }
}
