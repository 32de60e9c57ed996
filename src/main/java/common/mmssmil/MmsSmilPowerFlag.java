/*
 * Shared singleton of integer flags through which the MMS threads signal each other.
 * CheckMsgThread and Connect.getConn keep running only while the run flag is 0. A successful bind
 * sets the connection flag to 0, and the check flag makes CheckMsgThread start its next pass at
 * once.
 */
package common.mmssmil;

import org.apache.log4j.Logger;

public class MmsSmilPowerFlag {
    private static Logger logger = Logger.getLogger(MmsSmilPowerFlag.class);
    private static MmsSmilPowerFlag instance = new MmsSmilPowerFlag();
    /**
     * run flag
     */
    private volatile int flag = 0;

    private int exceptionFlag = 0;

    /**
     * Starts at 1 and is set to 0 by Connect after a successful bind; like flag and fluxTail it is
     * volatile, so other threads see writes without locking.
     */
    private volatile int connFlag = 1;
    private int MaxAppendix = 0;

    private volatile int fluxTail = 0;
    /**
     * Set by CheckMsgThread to 1 when the saved pool reaches its threshold and to 0 otherwise;
     * unlike the flags above it is not volatile.
     */
    private int startCheckMsg = 0;

    public static MmsSmilPowerFlag getInstance() {
        return instance;
    }

    /**
     * @param flag 要设置的 flag。
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * @return flag
     */
    protected int getFlag() {
        return flag;
    }

    /**
     * @param flag 要设置的 flag。
     */
    protected void setExceptionFlag(int flag) {
        this.exceptionFlag = flag;
    }

    /**
     * @return flag
     */
    protected int getExceptionFlag() {
        return exceptionFlag;
    }

    /**
     * @return connFlag
     */
    public int getConnFlag() {
        return connFlag;
    }

    /**
     * @param connFlag 要设置的 flag of conn。
     */
    protected void setConnFlag(int connFlag) {
        this.connFlag = connFlag;
    }

    /**
     * 得到fluxTail的数值
     *
     * @return
     */
    public int getFluxTail() {
        return fluxTail;
    }

    /**
     * 设置fluxTail的数值
     *
     * @param fluxTail
     */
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
