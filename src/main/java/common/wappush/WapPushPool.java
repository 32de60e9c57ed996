/*
 * Holds the in-memory FIFO queues that link the receive and send threads: outgoing submits,
 * outgoing protocol replies (EXT), submit responses, delivers, MO messages and time containers.
 * Each queue is a synchronized LinkedList. Add methods append at the tail, and remove methods take
 * from the head or return null when the queue is empty. The remove methods are also synchronized
 * on the pool, so two removers cannot both pass the size check for the last element. The pool
 * enforces no capacity; callers check the size getters before adding.
 */
package common.wappush;

import common.ComFun;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import message.EXT;
import message.SMSMO;
import message.TimeContainer;
import message.wappush.WapPushDELIVER;
import message.wappush.WapPushSUBMIT;
import message.wappush.WapPushSUBMIT_RESP;

import org.apache.log4j.Logger;

/**
 * WapPush消息池
 * 
 */
public class WapPushPool {

	/**
	 * Created eagerly, and the private constructor below keeps it the only instance, so every
	 * thread shares the same queues.
	 */
	private static WapPushPool instance = new WapPushPool();

	private static Logger logger = Logger.getLogger(WapPushPool.class);

	private List submitPool = Collections.synchronizedList(new LinkedList());

	private List extPool = Collections.synchronizedList(new LinkedList());

	private List moPool = Collections.synchronizedList(new LinkedList());

	private List deliverPool = Collections.synchronizedList(new LinkedList());

	private List submitPoolResp = Collections
			.synchronizedList(new LinkedList());

	private List timePool = Collections.synchronizedList(new LinkedList());

	/**
	 * 取得实例
	 */
	public static WapPushPool getInstance() {
		return instance;
	}

	private WapPushPool() {

	}

	/**
	 * Returns the oldest container, or null when none is waiting.
	 */
	public synchronized TimeContainer removeTime() {
		if (timePool.size() > 0) {
			TimeContainer tc = (TimeContainer) timePool.remove(0);
			logger.debug("Remove time from timePool,size="
					+ timePool.size());
			return tc;
		}
		return null;
	}

	public void addTime(TimeContainer tc) {
		timePool.add(tc);
		logger.debug("Add time to timePool,size=" + timePool.size());
	}

	/**
	 * 放回队首
	 */
	public void returnTime(TimeContainer tc) {
		// Index 0 makes this container the next one removeTime returns, ahead of anything added
		// through addTime.
		timePool.add(0, tc);
	}

	public void setTimeZero(){
		timePool.clear();
		logger.debug("set timePool empity!");
	}
	
	public synchronized SMSMO removeMO() {
		if (moPool.size() > 0) {
			SMSMO mo = (SMSMO) moPool.remove(0);
			logger.debug("Remove MO from moPool, size=" + moPool.size()
					+ " len:" + mo.head.len + " "
					+ ComFun.getCommandid(mo.head.commandid));
			return mo;
		}
		return null;
	}

	public void addMO(SMSMO mo) {
		moPool.add(mo);
		logger.debug("Add MO to moPool, size=" + moPool.size() + " len:"
				+ mo.head.len + " " + ComFun.getCommandid(mo.head.commandid));
	}

	public synchronized WapPushSUBMIT removeSUBMIT() {
		if (submitPool.size() > 0) {
			// Logs the size before the removal, so it is one higher than the size after the call.
			logger.debug(submitPool.size() + "");
			WapPushSUBMIT mt = (WapPushSUBMIT) submitPool.remove(0);
			logger.debug("SUBMIT WapPush:" + mt);
			return mt;
		}
		return null;
	}

	public void addSUBMIT(WapPushSUBMIT mt) {
		submitPool.add(mt);
		logger.debug("Add WapPushMT to mtPool, size=" + submitPool.size()
				+ ". " + mt);
	}

	public synchronized WapPushSUBMIT_RESP removeSUBMIT_RESP() {
		if (submitPoolResp.size() > 0) {
			logger.debug(submitPoolResp.size() + "");
			WapPushSUBMIT_RESP mtResp = (WapPushSUBMIT_RESP) submitPoolResp
					.remove(0);
			logger.debug("Remove WapPushResp from submitPoolResp, size="
					+ submitPoolResp.size() + ". " + mtResp);
			return mtResp;
		}
		return null;
	}

	public void addSUBMIT_RESP(WapPushSUBMIT_RESP mtResp) {
		submitPoolResp.add(mtResp);
		logger.debug("Add WapPushSUBMIT_RESP to submitPoolResp, size="
				+ submitPoolResp.size() + ". " + mtResp);
	}

	public synchronized EXT removeEXT() {
		if (extPool.size() > 0) {
			EXT ext = (EXT) extPool.remove(0);
			logger.debug("Remove WapPushEXT from extPool, size="
					+ extPool.size() + ". "
					+ ComFun.getCommandid(ext.head.commandid));
			return ext;
		}
		return null;
	}

	public void addEXT(EXT ext) {
		extPool.add(ext);
		logger.debug("Add WapPushEXT to extPool, size=" + extPool.size()
				+ ". " + ComFun.getCommandid(ext.head.commandid));
	}

	public synchronized WapPushDELIVER removeDELIVER() {
		if (deliverPool.size() > 0) {
			WapPushDELIVER dev = (WapPushDELIVER) deliverPool.remove(0);
			logger.debug("Remove DELIVER from deliverPool, size="
					+ deliverPool.size() + ". " + dev);
			return dev;
		}
		return null;
	}

	/**
	 * Stamps the local arrival time before queuing. A new SimpleDateFormat is built on each call
	 * because that class is not thread-safe and this method is not synchronized.
	 */
	public void addDELIVER(WapPushDELIVER dev) {
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyyMMdd HH:mm:ss");

		String ariveTime = df.format(new Date());
		dev.setAriveTime(ariveTime);
		deliverPool.add(dev);
		logger.debug("Add DELIVER to deliverPool, size=" + deliverPool.size()
				+ ". " + dev);
	}

	/**
	 * The receive thread compares these sizes with the configured pool limit before each add and
	 * drops the message when the limit is reached.
	 */
	public int getSubmitSize() {
		return submitPool.size();
	}

	public void clearEXT() {
		extPool.clear();
	}

	public int getExtPoolSize() {
		return extPool.size();
	}

	public int getMoPoolSize() {
		return moPool.size();
	}

	public int getDeliverPoolSize() {
		return deliverPool.size();
	}

	public int getSubmitRespSize() {
		return submitPoolResp.size();
	}
}
