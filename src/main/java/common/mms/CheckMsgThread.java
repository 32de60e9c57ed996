/*
 * Background thread that scans the saved-submit pool of the shared Queue for messages whose send
 * time is older than overTime, then resends them or drops them. Each pass first records its
 * decisions in sequCollect while holding the queue's monitor. It acts on them only after releasing
 * the monitor, so ComFun.sendMMS runs outside the lock. A pass runs when MmsPowerFlag's
 * startCheckMsg is 1 or overTime/3 has elapsed since the last pass; otherwise the thread sleeps
 * one second. The loop continues until MmsPowerFlag's flag leaves 0.
 */
package common.mms;

import common.ComFun;
import common.Config;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import message.mms.MmsSUBMIT;

import org.apache.log4j.Logger;

public class CheckMsgThread extends Thread {

  private static Logger logger =
      Logger.getLogger(CheckMsgThread.class);

  private Queue queue = Queue.getInstance();
  private static Config config;
 
  /**
   * Compared with millisecond differences, so the unit is milliseconds; for example 30000 expires
   * a message after 30 s and forces a pass about every 10 s.
   */
  private static int overTime;  //the max duration that the mt has been saved in savepool

  private static int startCheckMsg;  //when the size of savepool is not smaller than startCheckMsg,will
  //be started to check the msg.
  private int resend_Count = Integer.parseInt(config.getResend_Count());

  private MmsPowerFlag powerFlag = MmsPowerFlag.getInstance();

  private int containCount = Integer.parseInt(config.getDefault_poolNum());

  /**
   * Maps a sequence number to 1 (resend) or 0 (delete); it is filled inside the lock, consumed
   * after it and cleared at the end of each pass.
   */
  private HashMap sequCollect = new HashMap();

  private Calendar startTime = Calendar.getInstance();

  static {
    // The static initializer runs before any instance exists, so config is already set when the
    // instance field initializers call config.getResend_Count() and config.getDefault_poolNum().
    config = Config.getInstance();
    overTime = Integer.parseInt(config.getOvertime());
    startCheckMsg = Integer.parseInt(config.getStartCheckMsg());
  }

  public void run() {
    while (powerFlag.getFlag() == 0) {
      try {
        long timeLen = Calendar.getInstance().getTimeInMillis() -
            startTime.getTimeInMillis();
        // startTime is reset only at the end of a pass, so timeLen measures the time since the
        // last pass.
        if (powerFlag.getStartCheckMsg() == 1 || timeLen > overTime / 3) {
          logger.debug(new StringBuffer("***********MMS Queue size was:").append(queue.
                                                                               getSubmitSavePoolSize()).
                       append("************").toString());
          synchronized (queue) {
            logger.debug("*************start check msg while****************");

            Iterator it = queue.getHashMap().keySet().iterator();

            while (it.hasNext()) {

              Integer sequence = (Integer) it.next();
              MmsSUBMIT mtSave = queue.getSubmitSave(sequence);
              logger.debug(new StringBuffer("the MMS sequencel was:").append(
                  sequence).toString());
              // check overtime

              if (Calendar.getInstance().getTimeInMillis() -
                  mtSave.getSendTime().getTimeInMillis() > overTime) {
                // With resend_Count 3, a message whose resendTimes is 0, 1 or 2 is marked for
                // resend; at 3 it is marked for deletion.
                if (mtSave.resendTimes < resend_Count) {
                  // The key stored is the message header's seqno rather than the iterator's map
                  // key; the second loop uses it to look the message up again.
                  sequCollect.put(new Integer(mtSave.head.getSeqno()),
                                  new Integer(1));
                }
                else {
                  sequCollect.put(new Integer(mtSave.head.getSeqno()),
                                  new Integer(0)); // flag is 0: delete;
                }
              }
            }
            logger.debug("******************stop check msg while********************");
          }

          Iterator it2 = sequCollect.keySet().iterator();

          while (it2.hasNext()) {

            Integer sequence = (Integer) it2.next();
            Integer flag = (Integer) sequCollect.get(sequence);

            if (flag.intValue() == 1) {
              // A null result is skipped without resending or counting.
              MmsSUBMIT mt = queue.getAndMoveSubmitSave(sequence);
              if (mt != null) {
                // The count is raised before sending, so the next expiry check sees the new value.
                mt.resendTimes++;
                ComFun.sendMMS(mt);
              }
            }
            else {
              queue.haveAndmoveMsgid(sequence);
            }
          }
          sequCollect.clear();
          // A pool still at or above startCheckMsg keeps the trigger at 1, so the next pass starts
          // at once instead of waiting overTime/3.
          if (queue.getSubmitSavePoolSize() < startCheckMsg) {
            powerFlag.setStartCheckMsg(0);
          }
          else {
            powerFlag.setStartCheckMsg(1);
          }
          startTime = Calendar.getInstance();
        }
        else {
          Thread.sleep(1000);
        }
      }
      catch (Exception e) {
        // Any exception ends the current pass early, skipping the startTime reset, and the loop
        // carries on.
        e.printStackTrace();
      }
    }
  }

}
