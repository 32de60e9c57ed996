/*
 * Process-wide set of five FIFO queues that buffer submit, submit-response, MO, EXT and deliver
 * messages between threads. Each list is a synchronized LinkedList. Add methods append at the tail
 * without taking the pool's monitor. Remove methods are synchronized on the pool, take the head
 * and return null when the list is empty. The deliver queue is shared by plain and MMS deliver
 * messages, and the size getters return counts read outside the pool's monitor.
 */
package common.mms;

import common.ComFun;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import message.EXT;
import message.SMSMO;
import message.mms.MmsDELIVER;
import message.mms.MmsSUBMIT;
import message.mms.MmsSUBMIT_RESP;
import message.sms.DELIVER;

import org.apache.log4j.Logger;

public class MmsPool {

  /**
   * Created eagerly when the class loads; the constructor never touches logger, which is
   * initialised after this field.
   */
  private static MmsPool instance = new MmsPool();

  private static Logger logger = Logger.getLogger(MmsPool.class);

  private List submitPool;
  private List extPool;
  private List moPool;
  private List deliverPool;
  private List submitRespPool;

  public static MmsPool getInstance() {
    return instance;
  }

  private MmsPool() {
    // synchronizedList makes each single call atomic, but a size check followed by remove is two
    // calls, which is why the remove methods also hold the pool's monitor.
    submitPool = Collections.synchronizedList(new LinkedList());
    extPool = Collections.synchronizedList(new LinkedList());
    moPool = Collections.synchronizedList(new LinkedList());
    deliverPool = Collections.synchronizedList(new LinkedList());
    submitRespPool = Collections.synchronizedList(new LinkedList());

  }

  public void addMmsSubmitResp(MmsSUBMIT_RESP mt) {
    submitRespPool.add(mt);
    logger.debug(new StringBuffer(
        "Add MmsSmilSUBMIT_RESP successful. size=").append(submitRespPool.size()).
                 toString());
  }

  /**
   * 提取一条SUBMIT_RESP
   * @return MmsSUBMIT_RESP
   */

  public synchronized MmsSUBMIT_RESP removeMmsSubmitResp() {
    // Holding the pool's monitor keeps another remove call from taking the last element between
    // this size check and remove(0).
    if (submitRespPool.size() > 0) {
      MmsSUBMIT_RESP mmsSubmit_resp = (MmsSUBMIT_RESP) submitRespPool.remove(0);
      logger.debug(new StringBuffer(
          "Remove mmsSubmit_resp successful. size=").append(submitRespPool.size()).
                   toString());
      return mmsSubmit_resp;
    }
    else {
      return null;
    }
  }

  public synchronized SMSMO removeMO() {
    if (moPool.size() > 0) {

      SMSMO mo = (SMSMO) moPool.remove(0);
      logger.debug(new StringBuffer("Remove MO from moPool, size=")
                   .append(moPool.size())
                   .append(" len:").append(mo.head.len)
                   .append(" ").append(ComFun.getCommandid(mo.head.commandid)).
                   toString());
      return mo;
    }
    else
      return null;
  }



  /**
   * 添加一条MO
   * @param mo
   */

  public void addMO(SMSMO mo) {
    moPool.add(mo);
    logger.debug(new StringBuffer("Add MO to moPool, size=").append(moPool.size()).
                 append(" len:").append(mo.head.len).append(" ").
                 append(ComFun.getCommandid(mo.head.commandid)).toString());
  }

  /**
   * 提取一条MT
   * @return MmsSUBMIT
   */

  public synchronized MmsSUBMIT removeSUBMIT() {
    if (submitPool.size() > 0) {
      logger.debug(submitPool.size() + "");
      // remove(0) on a LinkedList takes the oldest element in constant time, which with add at the
      // tail gives first-in, first-out order.
      MmsSUBMIT mt = (MmsSUBMIT) submitPool.remove(0);
      logger.debug(new StringBuffer("SUBMIT MMS:").append(mt).toString());
      return mt;
    }
    else
      return null;

  }


  /**
   * 添加一条MT
   * @param mt
   */

  public void addSUBMIT(MmsSUBMIT mt) {
    submitPool.add(mt);
    logger.debug(new StringBuffer("Add MT to mtPool, size=").append(submitPool.size()).append(
        ". ").
                 append(mt).toString());
  }

  /**
   * 提取一条DELIVER
   * @return DELIVER
   */

  public synchronized DELIVER removeDELIVER() {
    if (deliverPool.size() > 0) {
      // The head of deliverPool may be a DELIVER from addDELIVER or an MmsDELIVER from
      // addMMSDELIVER; this cast expects DELIVER.
      DELIVER dev = (DELIVER) deliverPool.remove(0);
      logger.debug(new StringBuffer(
          "Remove MmsSmilDELIVER from deliverPool, size=").append(deliverPool.size()).
                   append(". ").append(dev).toString());
      return dev;
    }
    else {
      return null;
    }
  }

  /**
   * 添加MMSDELIVER
   * @param dev
   */

  public void addMMSDELIVER(MmsDELIVER dev) {
    // The arrival stamp is the current epoch time in milliseconds as a decimal string, set before
    // the message becomes visible to removers.
    String ariveTim = Long.toString(System.currentTimeMillis());
    dev.setAriveTime(ariveTim);
    deliverPool.add(dev);
    logger.debug(new StringBuffer("Add MMSDELIVER to deliverPool, size=").append(deliverPool.size()).
                 append(". ").append(dev).toString());
  }

/**
 * 取出MMSDELIVER
 * @return MmsDELIVER
 */

public synchronized MmsDELIVER removeMMSDELIVER() {
  if (deliverPool.size() > 0) {
    // Casts the head to MmsDELIVER, so the caller must know which kind of message sits at the head
    // of the shared queue.
    MmsDELIVER dev = (MmsDELIVER) deliverPool.remove(0);
      logger.debug(new StringBuffer("Remove DELIVER from deliverPool, size=").append(deliverPool.size()).
                   append(". ").append(dev).toString());
      return dev;
  }
  else
    return null;
}


/**
 * 添加DELIVER
 * @param dev
 */

  public void addDELIVER(DELIVER dev) {

  deliverPool.add(dev);
  logger.debug(new StringBuffer("Add DELIVER to deliverPool, size=").append(deliverPool.size()).
               append(". ").append(dev).toString());
}

  /**
   * 提取一条EXT
   * @return EXT
   */

  public synchronized EXT removeEXT() {
    if (extPool.size() > 0) {
      EXT ext = (EXT) extPool.remove(0);
      logger.debug(new StringBuffer(
          "Remove EXT from extPool, size=")
                   .append(extPool.size()).append(". ").append(
                       ComFun.getCommandid(ext.head.commandid)).
                   toString());
      return ext;
    }
    else
      return null;

  }

  /**
   * 添加一条EXT
   * @param ext
   */

  public void addEXT(EXT ext) {
    extPool.add(ext);
    logger.debug(new StringBuffer("Add EXT to extPool, size=").append(extPool.size()).
                 append(". ").append(ComFun.getCommandid(ext.head.commandid)).
                 toString());
  }

  /**
   * 获取MtPool的大小
   */

  public int getSubmitSize() {
    // Reads the size without the pool's monitor, so it can change right after it returns.
    return this.submitPool.size();
  }


  /**
   * 清除EXTPool
   */

  public void clearEXT() {
    // Discards every pending EXT message at once.
    this.extPool.clear();
  }


  /**
   * 获取DeliverPool的大小
   */

  public int getDeliverPoolSize() {
    return this.deliverPool.size();
  }

  /**
   * 获取ExtPool的大小
   */

  public int getExtPoolSize() {
    return this.extPool.size();
  }

  /**
   * 获取MoPool的大小
   */

  public int getMoPoolSize() {
    return this.moPool.size();
  }


  /**
   * Returns the live list rather than a copy, so changes made through it act on the pool directly.
   */
  public List getSubmitRespPool() {
    return submitRespPool;
  }

  public void setSubmitRespPool(List submitRespPool) {
    // Replaces the list used by addMmsSubmitResp, removeMmsSubmitResp and getSUBMITRespSize;
    // responses left in the old list are no longer seen by them.
    this.submitRespPool = submitRespPool;
  }

  public int getSUBMITRespSize() {
    return this.submitRespPool.size();
  }

}
