/*
 * Process-wide singleton of status values that the send and receive threads read and write: the
 * run/stop flag, the connection state, an exception flag, a sequence tail, and a marker for an
 * over-threshold confirmation queue. flag, connFlag and fluxTail are volatile, so a change made by
 * one thread is seen by the polling loops of the others. Both threads keep looping only while flag
 * is 0.
 */
package common.wappush;

import org.apache.log4j.Logger;

/**
 * 标志位
 * 
 */
public class WapPushPowerFlag {

	private static WapPushPowerFlag instance = new WapPushPowerFlag();

	private static Logger logger = Logger.getLogger(WapPushPowerFlag.class);

	// 标志位,0表示正常运行，2停止后重起，1退出程序
	private volatile int flag = 0;

	// 异常标志位
	private int exceptionFlag = 0;

	// 连接状态
	private volatile int connFlag = 1;

	// 流水尾号
	private volatile int fluxTail = 0;

	private int startCheckMsg = 0; // 待确认队列超过阈值时为1，否则为0

	public int getConnFlag() {
		return connFlag;
	}

	/**
	 * The send and receive threads set this to 1, together with Connect.status 0 for their slot,
	 * whenever a read or write fails.
	 */
	public void setConnFlag(int connFlag) {
		this.connFlag = connFlag;
	}

	public static WapPushPowerFlag getInstance() {
		return instance;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public void setExceptionFlag(int flag) {
		this.exceptionFlag = flag;
	}

	public int getExceptionFlag() {
		return exceptionFlag;
	}

	public int getFluxTail() {
		return fluxTail;
	}

	public void setFluxTail(int fluxTail) {
		this.fluxTail = fluxTail;
	}

	public int getStartCheckMsg() {
		return startCheckMsg;
	}

	public void setStartCheckMsg(int startCheckMsg) {
		this.startCheckMsg = startCheckMsg;
	}
}
