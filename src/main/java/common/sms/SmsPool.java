/*
 * Holds the shared in-memory queues that the socket reader threads and other code use to pass
 * messages: SUBMIT, EXT replies, received DELIVER messages and SUBMIT_RESP results. Each queue is
 * a synchronized FIFO list: add appends, and remove takes the head or returns null when the list
 * is empty. A separate HashMap keeps SUBMITs under a sequence key until a response claims them,
 * and that map is guarded by this object's monitor. One eagerly built instance is shared through
 * getInstance. The queues have no built-in limit, so producers compare the size getters with their
 * own cap before adding.
 */
package common.sms;

import common.ComFun;
import common.SmsClient;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import message.EXT;
import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.sms.SUBMIT_RESP;

import org.apache.log4j.Logger;

/**
 * 消息缓冲区，SmsRecvMsgThread接收到的消息放在此处
 */
public class SmsPool {

    /**
     * Built when the class loads, so getInstance never returns null and needs no lock.
     */
    private static SmsPool instance = new SmsPool();

    private static Logger logger = Logger.getLogger(SmsPool.class);

    /**
     * removeSUBMIT takes index 0 and addSUBMIT appends, which gives first-in first-out order.
     */
    private List submitPool = Collections.synchronizedList(new LinkedList());

    /**
     * Not synchronized itself; every accessor below runs under this object's monitor, except
     * getSubmitSavePoolSize.
     */
    private HashMap submitSavePool = new HashMap();

    private List extPool = Collections.synchronizedList(new LinkedList()); // 用户返回消息

    private List deliverPool = Collections
            .synchronizedList(new LinkedList()); // 收到消息

    private List submitRespPool = Collections
            .synchronizedList(new LinkedList());

    private SmsClient appClient;

    public static SmsPool getInstance() {
        return instance;
    }

    private SmsPool() {
    }

    /**
     * 取消息，从消息缓存区中取消息交流处理
     */
    public synchronized SUBMIT removeSUBMIT() {
        SUBMIT mt = null;
        // The method lock makes the size check and remove(0) one step for competing removers. Adds
        // cannot shrink the list, so a size above zero still holds when remove runs.
        if (submitPool.size() > 0) {
            logger.debug(submitPool.size() + "");
            mt = (SUBMIT) submitPool.remove(0);
            logger.debug("SUBMIT SMS:" + mt);
        }
        return mt;
    }

    /**
     * 增加消息(SUBMIT)到消息缓冲区
     */
    public void addSUBMIT(SUBMIT mt) {
        submitPool.add(mt);
        logger.debug("Add MT to mtPool, size=" + submitPool.size() + ". " + mt);
    }

    /**
     * 取提交响应消息
     */
    public synchronized SUBMIT_RESP removeSUBMITRESP() {
        SUBMIT_RESP mtResp = null;
        if (submitRespPool.size() > 0) {
            logger.debug(submitRespPool.size() + "");
            mtResp = (SUBMIT_RESP) submitRespPool.remove(0);

            logger.debug("Remove MT_RESP from mtRespPool, size="
                    + submitRespPool.size() + "." + mtResp);
        }
        return mtResp;
    }

    /**
     * 提交响应消息加入相应缓冲区
     */
    public void addSUBMIT_RESP(SUBMIT_RESP mtResp) {
        submitRespPool.add(mtResp);
        logger.debug("Add MTResp to mtRespPool, size=" + submitRespPool.size()
                + "." + mtResp);
    }

    /**
     * 取收到的消息(DELIVER)
     */
    public synchronized DELIVER removeDELIVER() {
        DELIVER dev = null;
        if (deliverPool.size() > 0) {

            dev = (DELIVER) deliverPool.remove(0);

            logger
                    .debug("Remove DELIVER from deliverPool, size="
                            + deliverPool.size() + ". " + dev);
        }
        return dev;
    }

    /**
     * 增加收到的消息(DELIVER)到缓冲区
     */
    public void addDELIVER(DELIVER dev) {
        // A new formatter is made on each call because SimpleDateFormat keeps internal state and
        // this method is not synchronized. The stamp uses the local clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        String reciveTime = df.format(new Date());
        // The arrival time is set before the message is queued, so consumers never see it unset.
        dev.setAriveTime(reciveTime);
        deliverPool.add(dev);
        logger.debug("Add DELIVER to deliverPool, size=" + deliverPool.size()
                + ". " + dev);
    }

    /**
     * 取要返回给网关的消息
     */
    public synchronized EXT removeEXT() {
        EXT ext = null;
        if (extPool.size() > 0) {
            ext = (EXT) extPool.remove(0);
            logger.debug("Remove EXT from extPool, size=" + extPool.size()
                    + ". " + ComFun.getCommandid(ext.head.commandid));
        }
        return ext;
    }

    /**
     * 增加返回给网关的消息
     */
    public void addEXT(EXT ext) {
        extPool.add(ext);
        logger.debug("Add EXT to extPool, size=" + extPool.size() + ". "
                + ComFun.getCommandid(ext.head.commandid));
    }

    /**
     * @return Returns the submitPool size.
     */
    public int getSubmitSize() {
        return submitPool.size();
    }

    /**
     * 清除缓冲区信息
     */
    public void clearEXT() {
        // Drops every pending EXT, including queued acknowledgements and link-test replies.
        extPool.clear();
    }

    /**
     * @return Returns the deliverPool size.
     */
    public int getDeliverSize() {
        return deliverPool.size();
    }

    public int getExtPoolSize() {
        return extPool.size();
    }

    public int getSUBMITRespSize() {
        return submitRespPool.size();
    }

    /**
     * Reads the size without the monitor, so the value can be stale while another thread is
     * updating the map.
     */
    public int getSubmitSavePoolSize() {
        return submitSavePool.size();
    }

    /**
     * @return 0，正常增加值;1，无法增加，否则sequencel的KEY值已经存在
     */
    public synchronized int addSubmitSave(Object sequence, SUBMIT mt) {
        // A key whose stored value is null counts as absent here and is overwritten.
        if (getSubmitSavePool().get(sequence) == null) {
            getSubmitSavePool().put(sequence, mt);
            return 0;
        } else
            return 1;
    }

    /**
     * 获得短信内容
     */
    public synchronized SUBMIT getSubmitSave(Object sequence) {

        SUBMIT mt = (SUBMIT) getSubmitSavePool().get(sequence);
        return mt;
    }

    /**
     * @return Returns the submitSavePool.
     */
    public synchronized HashMap getSubmitSavePool() {
        // Returns the live map, not a copy. Callers outside this class must synchronize on this
        // SmsPool to keep the same guard.
        return submitSavePool;
    }

    /**
     * 判断HASH表中是否存在SEQUENCLE,存在的话, 删除HASH表中sequencel字段
     */
    public synchronized int haveAndmoveMsgid(Object sequence) {
        // Returns 0 when a mapping was found and removed, and 1 when nothing non-null was stored
        // under the key.
        if (getSubmitSavePool().get(sequence) != null) {
            getSubmitSavePool().remove(sequence);
            return 0;
        } else
            return 1;
    }

    /**
     * 取得提交短信结果并且删除
     */
    public synchronized SUBMIT getAndMoveSubmitSave(Object sequence) {
        // Lookup and removal happen under one lock, so two callers asking for the same sequence
        // cannot both receive the SUBMIT.
        SUBMIT mt = (SUBMIT) getSubmitSavePool().get(sequence);
        if (mt != null) {
            getSubmitSavePool().remove(sequence);
            return mt;
        } else {
            return null;
        }
    }
}
