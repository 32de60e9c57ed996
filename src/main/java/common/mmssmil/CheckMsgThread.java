/*
 * Background loop that finds submitted MMS messages whose send time is older than the configured
 * timeout and either resends or discards them. Each pass locks the Queue singleton only while
 * scanning its saved submits and recording a decision per sequence number in sequCollect, then
 * acts on those decisions outside the lock. A pass runs at once when MmsSmilPowerFlag's check flag
 * is 1, and otherwise after a third of the timeout has passed since the last pass. The check flag
 * is recomputed from the saved pool size at the end of each pass, and the loop runs until the
 * shared run flag leaves 0.
 */
package common.mmssmil;

import common.ComFun;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import message.mmssmil.MmsSmilSUBMIT;

import org.apache.log4j.Logger;

public class CheckMsgThread extends Thread {
    private static Logger logger = Logger.getLogger(CheckMsgThread.class);
    private Queue queue = Queue.getInstance();
    // 放在static中,读configuration文件,只读一次,提高效率
    private static ResourceBundle pro = ResourceBundle.getBundle("thirdparty");// configuration文件
    /**
     * Timeout in milliseconds, compared directly with Calendar millisecond differences; a third of
     * it (integer division) is the idle interval between passes, e.g. 60000 gives a pass every
     * 20000 ms.
     */
    private static int overTime = Integer.parseInt(pro.getString("overtime"));
    /**
     * Saved-pool size at or above which the next pass starts without waiting for the interval.
     */
    private static int startCheckMsg = Integer.parseInt(pro.getString("startCheckMsg"));
    private int resend_Count = Integer.parseInt(pro.getString("resend_Count"));
    private MmsSmilPowerFlag powerFlag = MmsSmilPowerFlag.getInstance();
    private int containCount = Integer.parseInt(pro.getString("default_poolNum"));
    /**
     * Per-pass scratch map from header seqno to decision, 1 for resend and 0 for discard; it is
     * cleared after each pass so decisions never carry into the next one.
     */
    private HashMap sequCollect = new HashMap();
    // 开始检查submit是否超时所用到的时间计算值初始化
    private Calendar startTime = Calendar.getInstance();

    public void run() {

        while (powerFlag.getFlag() == 0) {
            try {
                long timeLen = Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis();
                if (powerFlag.getStartCheckMsg() == 1 || timeLen > (overTime / 3)) {
                    logger.debug(new StringBuffer("***********MMS Queue size was:").append(queue.getSubmitSavePoolSize()).append("************").toString());
                    // 开始过滤超时的短信
                    synchronized (queue) {
                        logger.debug("*************start check msg while****************");
                        Iterator it = queue.getHashMap().keySet().iterator();
                        while (it.hasNext()) {
                            Integer sequence = (Integer) it.next();
                            MmsSmilSUBMIT mtSave = queue.getSubmitSave(sequence);
                            logger.debug(new StringBuffer("the MMS sequencel was:").append(sequence).toString());
                            // Only messages strictly older than overTime count as timed out;
                            // younger ones are left alone this pass.
                            if ((Calendar.getInstance().getTimeInMillis() - (mtSave.getSendTime().getTimeInMillis())) > overTime) {
                                if (mtSave.resendTimes < resend_Count) {
                                    // 判断重发次数是否小于客户端规定的最大重发次数
                                    // 重发次数小于客户端定义的次数,就重发,否则就丢弃该消息
                                    sequCollect.put(new Integer(mtSave.head.getSeqno()), new Integer(1));
                                } else {
                                    sequCollect.put(new Integer(mtSave.head.getSeqno()), new Integer(0));
                                }
                            }
                        }
                        logger.debug("******************stop check msg while********************");
                    }

                    // Runs outside the queue lock; if getAndMoveSubmitSave returns null the entry
                    // is already gone and nothing is resent.
                    Iterator it = sequCollect.keySet().iterator();
                    while (it.hasNext()) {
                        Integer sequence = (Integer) it.next();
                        Integer flag = (Integer) sequCollect.get(sequence);
                        if (flag.intValue() == 1) {
                            MmsSmilSUBMIT mt = queue.getAndMoveSubmitSave(sequence);
                            if (mt != null) {
                                //如果有，说明还没发送
                                mt.resendTimes = mt.resendTimes + 1;
                                ComFun.sendMmsSmil(mt);
                            }

                        } else {
                            queue.haveAndmoveMsgid(sequence);
                        }
                    }
                    sequCollect.clear();
                    // The next pass starts at once while the saved pool stays at or above
                    // startCheckMsg, otherwise it waits for the interval again.
                    if (queue.getSubmitSavePoolSize() < startCheckMsg) {
                        powerFlag.setStartCheckMsg(0);
                    } else {
                        powerFlag.setStartCheckMsg(1);
                    }
                    startTime = Calendar.getInstance();
                } else {
                    sleep(1000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
