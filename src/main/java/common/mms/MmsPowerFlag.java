/*
 * Singleton holding the integer flags shared by the MMS threads. They are a run flag that keeps
 * CheckMsgThread and Connect.getConn looping while it is 0, and a connection flag that Connect
 * sets to 0 after a successful bind. A check-message trigger is toggled by CheckMsgThread. Only
 * flag, connFlag and fluxTail are volatile; the other fields have no cross-thread visibility
 * guarantee.
 */
package common.mms;

import org.apache.log4j.Logger;

public class MmsPowerFlag {

  private static MmsPowerFlag instance = new MmsPowerFlag();

  private static Logger logger = Logger.getLogger(MmsPowerFlag.class);

  private volatile int flag = 0; // flag==0;start

  private int exceptionFlag = 0; //0 is good ,1 is bad

  private volatile int connFlag = 1; // 0 is conn ;1 is disconn;

  private volatile int fluxTail = 0; //0 is for below 1 is control the flux.

  private int MaxAppendix = 0; //the baud number

  private int startCheckMsg = 0; // 0 for stop checkmsg thread ; 1 for start
                                 // checkmsg thread;

  public static MmsPowerFlag getInstance() {
    return instance;
  }

  /**
   * Any nonzero value makes the loops that poll getFlag finish their current step and stop.
   */
  public void setFlag(int flag) {
    this.flag = flag;
  }

  protected int getFlag() {
    return flag;
  }

  protected void setExceptionFlag(int flag) {
    this.exceptionFlag = flag;
  }

  protected int getExceptionFlag() {
    return exceptionFlag;
  }

  public int getConnFlag() {
    return connFlag;
  }

  protected void setConnFlag(int connFlag) {
    this.connFlag = connFlag;
  }

  public int getFluxTail() {
    return fluxTail;
  }

  protected void setFluxTail(int fluxTail) {
    this.fluxTail = fluxTail;
  }

  public int getMaxAppendix() {
    return MaxAppendix;
  }

  public void setMaxAppendix(int maxAppendix) {
    MaxAppendix = maxAppendix;
  }

  protected int getStartCheckMsg() {
    return startCheckMsg;
  }

  protected void setStartCheckMsg(int startCheckMsg) {
    this.startCheckMsg = startCheckMsg;
  }

}
