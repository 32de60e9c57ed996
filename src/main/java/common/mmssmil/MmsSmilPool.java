/*
 * Holds the in-memory FIFO queues for MMS traffic in one singleton: outgoing submits, submit
 * responses, MO messages, deliver and status reports, and EXT messages. Producers append to the
 * tail with the add methods and consumers take from the head with the remove methods, which return
 * null when their queue is empty. Each list is wrapped by Collections.synchronizedList, and the
 * remove methods also lock the pool so the size check and the removal happen together.
 */
package common.mmssmil;

import common.ComFun;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import message.EXT;
import message.SMSMO;
import message.mmssmil.MmsSmilDELIVER;
import message.mmssmil.MmsSmilSUBMIT;
import message.mmssmil.MmsSmilSUBMIT_RESP;

import org.apache.log4j.Logger;

public class MmsSmilPool {

    private static MmsSmilPool instance = new MmsSmilPool();
    private static Logger logger = Logger.getLogger(MmsSmilPool.class);

    public static MmsSmilPool getInstance() {
        return instance;
    }

    /**
     * Every list is a LinkedList, so removing index 0 takes constant time.
     */
    private List submitPool = Collections.synchronizedList(new LinkedList());
    private List extPool = Collections.synchronizedList(new LinkedList());
    private List moPool = Collections.synchronizedList(new LinkedList());
    private List deliverPool = Collections.synchronizedList(new LinkedList());
    private List submitRespPool = Collections.synchronizedList(new LinkedList());

    private MmsSmilPool() {
    }

    public void addMmsSubmitResp(MmsSmilSUBMIT_RESP mt) {
        submitRespPool.add(mt);
        logger.debug(new StringBuffer("Add MmsSmilSUBMIT_RESP successful. size=").append(submitRespPool.size()).toString());
    }

    public synchronized MmsSmilSUBMIT_RESP removeMmsSubmitResp() {
        if (submitRespPool.size() > 0) {
            MmsSmilSUBMIT_RESP mmsSubmit_resp = (MmsSmilSUBMIT_RESP) submitRespPool.remove(0);
            logger.debug(new StringBuffer("Remove mmsSubmit_resp successful. size=").append(submitRespPool.size()).toString());
            return mmsSubmit_resp;
        }
        return null;
    }

    public synchronized SMSMO removeMO() {
        if (moPool.size() > 0) {
            SMSMO mo = (SMSMO) moPool.remove(0);
            logger.debug(new StringBuffer("Remove MO from moPool, size=").append(moPool.size()).append(" len:").append(mo.head.len).append(" ").append(ComFun.getCommandid(mo.head.commandid)).toString());
            return mo;
        } else {
            return null;
        }
    }

    public void addMO(SMSMO mo) {
        moPool.add(mo);
        logger.debug(new StringBuffer("Add MO to moPool, size=").append(moPool.size()).append(" len:").append(mo.head.len).append(" ").append(ComFun.getCommandid(mo.head.commandid)).toString());
    }

    /**
     * Takes the oldest submit; the pool size is logged before the removal.
     */
    public synchronized MmsSmilSUBMIT removeSUBMIT() {
        if (submitPool.size() > 0) {
            logger.debug(submitPool.size() + "");
            MmsSmilSUBMIT mt = (MmsSmilSUBMIT) submitPool.remove(0);
            logger.debug(new StringBuffer("SUBMIT MMS:").append(mt).toString());
            return mt;
        } else {
            return null;
        }
    }


    public void addSUBMIT(MmsSmilSUBMIT mt) {
        submitPool.add(mt);
        logger.debug(new StringBuffer("Add MT to mtPool, size=").append(submitPool.size()).append(". ").append(mt).toString());
    }

    //移除状态报告
    public synchronized MmsSmilDELIVER removeDELIVER() {
        if (deliverPool.size() > 0) {
            MmsSmilDELIVER dev = (MmsSmilDELIVER) deliverPool.remove(0);
            logger.debug(new StringBuffer("Remove MmsSmilDELIVER from deliverPool, size=").append(deliverPool.size()).append(". ").append(dev).toString());
            return dev;
        } else {
            return null;
        }
    }

    //增加状态报告
    public void addMMSDELIVER(MmsSmilDELIVER dev) {
        //设置状态报告到达系统的时间 设定为毫秒即可
        String ariveTim = Long.toString(System.currentTimeMillis());
        dev.setAriveTime(ariveTim);
        deliverPool.add(dev);
        logger.debug(new StringBuffer("Add MMSDELIVER to deliverPool, size=").append(deliverPool.size()).append(". ").append(dev).toString());
    }

    public synchronized MmsSmilDELIVER removeMMSDELIVER() {
        if (deliverPool.size() > 0) {
            MmsSmilDELIVER dev = (MmsSmilDELIVER) deliverPool.remove(0);
            logger.debug(new StringBuffer("Remove DELIVER from deliverPool, size=").append(deliverPool.size()).append(". ").append(dev).toString());
            return dev;
        } else {
            return null;
        }
    }

    /**
     * Adds to the same deliverPool as addMMSDELIVER but leaves the arrival time unset.
     */
    public void addDELIVER(MmsSmilDELIVER dev) {
        deliverPool.add(dev);
        logger.debug(new StringBuffer("Add DELIVER to deliverPool, size=").append(deliverPool.size()).append(". ").append(dev).toString());
    }

    public synchronized EXT removeEXT() {
        if (extPool.size() > 0) {
            EXT ext = (EXT) extPool.remove(0);
            logger.debug(new StringBuffer("Remove EXT from extPool, size=").append(extPool.size()).append(". ").append(ComFun.getCommandid(ext.head.commandid)).toString());
            return ext;
        } else {
            return null;
        }
    }

    public void addEXT(EXT ext) {
        extPool.add(ext);
        logger.debug(new StringBuffer("Add EXT to extPool, size=").append(extPool.size()).append(". ").append(ComFun.getCommandid(ext.head.commandid)).toString());
    }

    public int getSubmitSize() {
        return submitPool.size();
    }

    public void clearEXT() {
        extPool.clear();
    }

    public int getDeliverPoolSize() {
        return deliverPool.size();
    }

    public int getExtPoolSize() {
        return extPool.size();
    }

    public int getMoPoolSize() {
        return moPool.size();
    }

    /**
     * Returns the live list, so changes made through it change the pool.
     */
    public List getSubmitRespPool() {
        return submitRespPool;
    }

    /**
     * The given list is used as it is, without a synchronizedList wrapper, and later adds and
     * removes go to it.
     */
    public void setSubmitRespPool(List submitRespPool) {
        this.submitRespPool = submitRespPool;
    }

    public int getSUBMITRespSize() {
        return submitRespPool.size();
    }
}
