/*
 * Stores the parts of long SMS messages until they can be joined. Each part is keyed by sender,
 * the first three bytes of the long-message head, the total and the part number. A second table
 * records when each key was added, so stale parts can be dropped.
 */
package common.sms;

import java.util.Hashtable;
import java.util.Iterator;

import message.sms.DELIVER;

/**
 * 长短信分片队列：分片按 号码+索引头前三字节+总条数+序号 存放，直到全部到达后拼接
 */
public class LongSmsQueue {

	private static LongSmsQueue instance = new LongSmsQueue();

	private Hashtable hashMap = new Hashtable(); // key -> DELIVER

	private Hashtable timeMap = new Hashtable(); // key -> 加入时间(毫秒)

	public static LongSmsQueue getInstance() {
		return instance;
	}

	/**
	 * 加入一条长短信分片
	 */
	public synchronized void addMsg(DELIVER dev) {
		byte[] h = dev.getLongHead();
		// The values are joined as decimal text without separators: sender "138", head bytes 5, 0
		// and 3, total 3 and part 2 give "13850332". A part with the same key replaces the earlier
		// one and its time.
		String key = dev.getSrcID() + h[0] + h[1] + h[2] + dev.getTotalNum() + dev.getMsgNum();
		hashMap.put(key, dev);
		timeMap.put(key, new Long(System.currentTimeMillis()));
	}

	public synchronized DELIVER getLongMsg(String key) {
		return (DELIVER) hashMap.get(key);
	}

	public synchronized DELIVER delLongMsg(String key) {
		timeMap.remove(key);
		return (DELIVER) hashMap.remove(key);
	}

	public int getPoolSize() {
		return hashMap.size();
	}

	/**
	 * 删除在队列中超过overTime毫秒的分片
	 * @return 删除的条数
	 */
	public synchronized int delOverTime(long overTime) {
		int count = 0;
		long now = System.currentTimeMillis();
		Iterator it = timeMap.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			if (now - ((Long) timeMap.get(key)).longValue() > overTime) {
				// Removing through the iterator keeps the iteration over timeMap valid.
				it.remove();
				hashMap.remove(key);
				count++;
			}
		}
		return count;
	}
}
