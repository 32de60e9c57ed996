/*
 * Reads length-prefixed frames from the channel that Connect holds for one thread ID and turns
 * them into entries in the shared SmsPool. run loops while PowerFlag's flag is 0. For status 2 it
 * calls getMsg, which reads the 12-byte header, and then choosePool, which reads the body and
 * dispatches on the command id. Active-test replies and 21-byte deliver acknowledgements go to the
 * EXT queue, received messages to the deliver queue, and matched submit results to the
 * submit-response queue, each capped by the configured pool size. A read failure sets PowerFlag's
 * connection flag to 1 and this slot's Connect status to 0.
 */
package common.sms;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ResourceBundle;

import message.EXT;
import message.MsgHead;
import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.sms.SUBMIT_RESP;

import org.apache.log4j.Logger;

public class SmsRecvMsgThread extends Thread {
    private static Logger logger = Logger.getLogger(SmsRecvMsgThread.class);

    private ResourceBundle pro = null;

    /**
     * This is the cap for each queue this thread fills. It is replaced by default_poolNum from the
     * thirdparty bundle when that key is found.
     */
    private String default_poolNum = "500";

    /**
     * Only "1" lets matched submit results enter submitRespPool; with any other value they are
     * built and then dropped.
     */
    private String useSubmitResp = "0";

    private int threadID = 0;

    private Connect conn = Connect.getInstance();

    /**
     * msgPool and queue refer to the same SmsPool singleton.
     */
    private SmsPool msgPool = SmsPool.getInstance();

    private SmsPool queue = SmsPool.getInstance();

    private LongSmsQueue longSmsQueue = LongSmsQueue.getInstance();

    private PowerFlag powerFlag = PowerFlag.getInstance();

    public SmsRecvMsgThread(int i) {
        threadID = i;
        try {
            // If the bundle or a key is missing, any field not yet read keeps its default ("500"
            // or "0").
            pro = ResourceBundle.getBundle("thirdparty");
            default_poolNum = pro.getString("default_poolNum");
            useSubmitResp = pro.getString("useSubmitResp");

        } catch (Exception e) {
            logger.info("The API's property was not found!!" + e);
        }
    }

    public void run() {
        SocketChannel channel = null;
        int containCount = Integer.parseInt(default_poolNum);
        while (powerFlag.getFlag() == 0) {

            try {
                // Before a channel is known, this polls once a second and asks Connect for one
                // only when this slot's status is not 0.
                while (channel == null) {

                    try {
                        Thread.sleep(1000L);
                        if (Connect.status[threadID] != 0) {
                            channel = conn.getChannel(threadID);
                        }
                        Thread.sleep(30L);

                    } catch (InterruptedException e) {
                        logger.warn(this, e);
                    }
                }
                // The channel is fetched again on every pass, so the loop always uses the channel
                // Connect currently holds for this ID.
                channel = conn.getChannel(threadID);

                // 连接状态：0 关闭，1 初始化中，2 正常，3 停止
                switch (Connect.status[threadID]) {
                    case 0:
                        Thread.sleep(1000L);
                        break;
                    case 1:
                        Thread.sleep(1000L);
                        break;
                    case 2:
                        // Only one frame is read per pass; the outer loop returns here for the
                        // next one.
                        if (channel.isOpen()) {
                            getMsg(channel, containCount);
                        }
                        break;

                    case 3:
                        // Setting the flag to 1 ends the outer loop and leads to System.exit
                        // below.
                        powerFlag.setFlag(1);// 正常退出
                        break;
                    default:
                        Thread.sleep(30L);
                }
            } catch (Exception e) {
                logger.error(this, e);
            }
        }
        if (powerFlag.getFlag() == 1) {
            System.exit(0);
        }

    }

    /**
     * 读取长度为12的消息头
     */
    private void getMsg(SocketChannel channel, int containCount) {

        logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@getMsG was run"
                + channel.isOpen());
        try {
            ByteBuffer bb = ByteBuffer.allocate(12);
            int nbytes = channel.read(bb);
            // The first read sets nbytes. Later reads go on only while room remains and each read
            // returns data, and nbytes then tracks the total. Example: reads of 4 and then 8 bytes
            // give 12, while reads of 4 and then 0 leave 4, which fails the check below.
            while (nbytes > 0 && bb.hasRemaining() && channel.read(bb) > 0) {
                nbytes = bb.position();// 消息头可能分几次到达
            }
            bb.flip();
            // 转为读模式
            if (nbytes > 0) {
                // A partial header is handled like a broken link: the slot's status becomes 0, so
                // run sleeps on later passes instead of reading.
                if (nbytes != bb.capacity()) {
                    logger.error("***** socket read error! head*****************");
                    powerFlag.setConnFlag(1);
                    Connect.status[threadID] = 0;
                    return;
                }
                // 读完消息头后再读内容，根据消息头将其放到相应的对外消息池中

                choosePool(channel, bb, containCount);

            } else if (nbytes == 0) {
                Thread.sleep(1000L);
            } else {
                // A negative count means end of stream, so the link is marked down the same way.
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
            // ByteBuffer reads big-endian ints in this order: length, command id, sequence number.
            // The length includes the 12 header bytes.
            head.len = bb.getInt();
            head.commandid = bb.getInt();

            head.seqno = bb.getInt();
            logger.debug("head.seqno:" + head.seqno);
            // A header-only frame (len 12 or less) therefore reaches its handler with a null
            // buffer; dealActiveTest ignores the buffer anyway.
            bb = null;

            // 消息头长度为12
            if (head.len > 12) {
                // A body larger than the socket's receive buffer size is treated as a bad length,
                // and the link is dropped instead of allocating that buffer.
                if (head.len - 12 > channel.socket().getReceiveBufferSize()) {
                    // 短信包不会这样长：断链重连
                    logger.warn("**************socket read error! head.len=" + head.len);
                    powerFlag.setConnFlag(1);
                    Connect.status[threadID] = 0;
                    return;
                }
                bb = ByteBuffer.allocate(head.len - 12);

                int nbytes = channel.read(bb);
                while (nbytes > 0 && bb.hasRemaining() && channel.read(bb) > 0) {
                    nbytes = bb.position();// 消息体可能分几次到达
                }
                bb.flip();
                // If the body ended short, nothing is dispatched and the link is marked down.
                if (nbytes != bb.capacity()) {
                    logger
                            .warn("**************socket read error! body************************");
                    powerFlag.setConnFlag(1);

                    Connect.status[threadID] = 0;
                    return;
                }
            }
            // The handlers lock this thread object, so they exclude only each other within this
            // instance. Shared state relies on SmsPool's own locks.
            switch (head.commandid) {
                case 2:
                    dealActiveTest(head, bb, containCount);
                    break;
                case 0x80000002:
                    logger.debug("activeTestResp");
                    break;
                case 4:

                    dealDeliver(head, bb, containCount);

                    break;
                case 0x80000003:

                    dealSubmitResp(head, bb, containCount);
                    break;
                default:
                    logger.error("收到错误格式消息！");
            }
        } catch (Exception e) {
            logger.error(this, e);
        }

    }

    /**
     * 处理短信提交结果
     */
    private synchronized void dealSubmitResp(MsgHead head, ByteBuffer bb,
                                             int containCount) {
        // The body starts with one result byte followed by two ints that together form the message
        // id.
        byte submitResult = bb.get();
        int msgid1 = bb.getInt();
        int msgid2 = bb.getInt();

        // Only a result of 0 is matched; for any other value the saved SUBMIT stays in
        // submitSavePool.
        if (submitResult == 0) {
            SUBMIT mtGet = queue
                    .getAndMoveSubmitSave(new Integer(head.getSeqno()));
            if (mtGet != null) {
                SUBMIT_RESP submitResp = new SUBMIT_RESP();
                submitResp.setHead(head);
                submitResp.setSubmitResult(submitResult);
                // Each int becomes unpadded lower-case hex and the two are joined; for example,
                // 0x1A and 0x2 give "1a2".
                submitResp.setSubmitReserve(Integer.toHexString(msgid1)
                        + Integer.toHexString(msgid2));
                submitResp.setSrcID(mtGet.getSrcID());
                submitResp.setDestID(mtGet.getDestID());
                submitResp.setMsgContent(mtGet.getMsgContent());
                submitResp.setSendId(mtGet.getSendId());
                logger.debug("submit success:"
                        + (submitResp.getSubmitReserve()) + ","
                        + submitResp.getSendId() + "," + submitResp.getSrcID()
                        + "," + submitResp.getDestID() + ","
                        + submitResp.getMsgContent());
                // The saved SUBMIT is already removed, so if the queue is full or useSubmitResp is
                // not "1", this result is lost.
                if (msgPool.getSUBMITRespSize() < containCount) {
                    logger.debug("useSubmitResp=" + useSubmitResp);
                    if ("1".equals(useSubmitResp)) {
                        msgPool.addSUBMIT_RESP(submitResp);
                    }
                } else {
                    logger.error("submitRespPool was full !!!");
                }
            } else {
                // A sequence number with no saved SUBMIT, such as a repeated response, is only
                // logged.
                logger.debug(">>>>>>>>>>>>>>>抛掉resp>>>>>>>>>>>>>>>>>>>>>>>>>>"
                        + "+head.seqno=" + head.seqno + "," + head.commandid);
            }
        } else {
            logger.error(">>>>>>>>>>>>>>>错误格式>>>>>>>>>>>>>>>>>>>>>>>>>>"
                    + submitResult);
        }

    }

    /**
     * 处理收到的短信，并生成返回网关的响应
     */
    private synchronized void dealDeliver(MsgHead head, ByteBuffer bb,
                                          int containCount) {
        try {
            DELIVER deliver = new DELIVER();

            deliver.toDELIVER(bb);
            deliver.setHead(head);
            EXT resp = new EXT();
            // 21 bytes is the 12-byte header plus one zero byte and eight zero bytes. The reply
            // echoes the incoming sequence number.
            resp.head.len = 21;
            resp.head.commandid = 0x80000004;
            resp.head.seqno = head.seqno;
            bb = ByteBuffer.allocate(resp.head.len);
            bb.putInt(resp.head.len);
            bb.putInt(resp.head.commandid);
            bb.putInt(resp.head.seqno);
            bb.put((byte) 0);
            bb.put(new byte[8]);

            bb.flip();
            resp.setBb(bb);

            /**
             * 加入要返回网关的消息
             */
            if (msgPool.getExtPoolSize() < containCount) {
                // The acknowledgement is queued whether or not the message itself is kept below.
                msgPool.addEXT(resp);
            } else {
                logger.error("extPool was full!!!");
            }

            /**
             * 加入收到的消息
             */
            if (msgPool.getDeliverSize() < containCount) {
                // Long-message pieces wait in longSmsQueue. Only the piece that completes a set
                // yields a merged DELIVER for the deliver queue.
                if (deliver.isLongFlag()) {

                    longSmsQueue.addMsg(deliver);
                    deliver = lastOfWholeSet(deliver);
                    if (deliver != null) {

                        connectLongSms(deliver);
                        msgPool.addDELIVER(deliver);
                    }
                } else {
                    msgPool.addDELIVER(deliver);
                }

            } else {
                // 缓冲区已满时只接收长短信分片
                if (deliver.isLongFlag()
                        && longSmsQueue.getPoolSize() < containCount * 4) {
                    // longSmsQueue is capped at four times containCount, which is 2000 with the
                    // default 500. A completed set is still added to the deliver queue even though
                    // that queue is at its cap.
                    longSmsQueue.addMsg(deliver);
                    deliver = lastOfWholeSet(deliver);
                    if (deliver != null) {
                        connectLongSms(deliver);
                        msgPool.addDELIVER(deliver);

                    }

                } else {

                    logger.error("deliverPool was full!!!;The message was throw.");
                }
            }
        } catch (Exception e) {
            logger.error(this, e);
        }

    }

    /**
     * 长短信分片不论先后到达，全部在队列中时取出最后一条，否则返回null
     */
    private DELIVER lastOfWholeSet(DELIVER dev) {
        byte[] h = dev.getLongHead();
        // A key is the source id, then the first three header bytes and the total written as
        // decimal, then the piece index. Example: source "A", bytes 5, 0, 3 and 3 pieces give
        // "A50331", "A50332" and "A50333".
        String key = dev.getSrcID() + h[0] + h[1] + h[2] + dev.getTotalNum();
        for (int i = 1; i <= dev.getTotalNum(); i++) {
            if (longSmsQueue.getLongMsg(key + i) == null) {
                return null;
            }
        }
        // Removes and returns the highest-index piece, whichever piece just arrived; the earlier
        // pieces stay queued for connectLongSms.
        return longSmsQueue.delLongMsg(key + dev.getTotalNum());
    }

    /**
     * 合并长短信：按索引头从队列中取出其余分片，拼接到最后一条的内容前
     */
    private boolean connectLongSms(DELIVER dev) {
        String phoneNo = dev.getSrcID();
        // 取得该次短信索引
        byte[] b = dev.getLongHead();
        // 取得短信内容
        String smsContent = dev.getMsgContent();
        // 第一步判断全部接受标志
        boolean doFlag = true;
        boolean dealFlag = true;
        // 第二步判断索引头格式
        if (3 == b[2]) {
            int totalNum = b[4];
            // 判断其余分片是否都在队列中
            for (int i = totalNum - 1; i > 0; i--) {
                String key = phoneNo + b[0] + b[1] + b[2] + b[4] + i;
                DELIVER temp = longSmsQueue.getLongMsg(key);
                logger.debug("want get key:" + key);
                if (temp == null) {
                    // A missing piece only clears doFlag; the loop still checks the rest, and
                    // nothing is removed in that case.
                    doFlag = false;
                }
            }

            if (doFlag) {
                // 如果第二元素到totalnum，全能获得，则从后向前取到所有短信，并且删除SMS
                for (int i = totalNum - 1; i > 0; i--) {

                    String key = phoneNo + b[0] + b[1] + b[2] + b[4] + i;
                    DELIVER temp = longSmsQueue.delLongMsg(key);
                    if (temp != null) {

                        // Walking from totalNum-1 down to 1 and prepending puts the text in index
                        // order. Example: with "ab", "cd" and dev holding "ef", the result is
                        // "cdef" and then "abcdef".
                        smsContent = temp.getMsgContent() + smsContent;
                    } else {
                        smsContent = smsContent + "（短信丢失）";
                    }
                }
            } else {
                // The last piece's text is kept with a loss marker, and the other pieces stay in
                // longSmsQueue.
                smsContent = smsContent + "（短信丢失）";
            }
        } else {
            int totalNum = b[5];
            // 判断其余分片是否都在队列中
            for (int i = totalNum - 1; i > 0; i--) {
                String key = phoneNo + b[0] + b[1] + b[2] + b[5] + i;
                DELIVER temp = longSmsQueue.getLongMsg(key);
                if (temp == null) {
                    doFlag = false;
                }
            }
            if (doFlag) {
                // 如果第二元素到totalnum，全能获得，则从后向前取到所有短信，并且删除SMS
                for (int i = totalNum - 1; i > 0; i--) {
                    String key = phoneNo + b[0] + b[1] + b[2] + b[5] + i;
                    logger.debug("want get key:" + key);
                    DELIVER temp = longSmsQueue.delLongMsg(key);
                    if (temp != null) {

                        smsContent = temp.getMsgContent() + smsContent;
                    } else {
                        smsContent = smsContent + "（短信丢失）";
                        // dealFlag is cleared only in this branch; in the other format it stays
                        // true even when a piece is lost.
                        dealFlag = false;
                    }
                }
            } else {
                smsContent = smsContent + "（短信丢失）";
            }
        }

        // The merged text replaces dev's content in place.
        dev.setMsgContent(smsContent);
        return dealFlag;
    }

    /**
     * 回复链路检测消息
     */
    private synchronized void dealActiveTest(MsgHead head, ByteBuffer bb,
                                             int containCount) {
        EXT activeTestresp = new EXT();
        activeTestresp.head.len = 12;
        activeTestresp.head.commandid = 0x80000002;
        activeTestresp.head.seqno = head.seqno;
        // The incoming buffer is replaced by a 12-byte reply that holds only a header.
        bb = ByteBuffer.allocate(activeTestresp.head.len);
        bb.putInt(activeTestresp.head.len);
        bb.putInt(activeTestresp.head.commandid);

        bb.putInt(activeTestresp.head.seqno);

        bb.flip();

        activeTestresp.setBb(bb);

        // When the EXT queue is at its cap, the reply is dropped.
        if (msgPool.getExtPoolSize() < containCount) {
            msgPool.addEXT(activeTestresp);
        } else {
            logger.error("extPool was full!!!");
        }

    }

}
