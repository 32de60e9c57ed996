package common.wappush;

import java.util.Hashtable;

import message.wappush.WapPushSUBMIT;

/**
 * This class adapt to save WAPPush message.
 */
public class Queue {
	
	private  static Queue instance = new Queue();
	/**
	 * The table is keyed by submit sequence number. Hashtable rejects null keys and values, so a
	 * null mt throws on add. getHashMap returns the live table; anyone iterating it must hold this
	 * Queue's lock.
	 */
	private  Hashtable hashMap = new Hashtable();
	
	public  static Queue getInstance(){
		return instance;
	}
	
	public Hashtable getHashMap() {
		return hashMap;
	}

	/**
	 * Get the WAPPushSUBMIT by sequence number.
	 * @param sequence The sequence number of WAPPush.
	 * @return WapPushSUBMIT.
	 */
	public synchronized WapPushSUBMIT getSubmitSave(Object sequence){
		WapPushSUBMIT mt = (WapPushSUBMIT) hashMap.get(sequence);
		return mt;
	}
	
	/**
	 * Check sequence number, if appear in collection then remove it.
	 * @param sequence The sequence number of WAPPush.
	 * @return The result 0 success OR 1 failure.
	 */
	public synchronized int haveAndmoveMsgid(Object sequence){
		// Returns 0 if an entry was removed, 1 if none existed.
		if (hashMap.get(sequence) !=null){
			hashMap.remove(sequence);
			return 0;
		}else{
			return 1;
		}
	}
	
	/**
	 * Get WAPPush message from pool by sequence number and the remove.
	 * @param sequence sequence number of submit.
	 * @return WapPushSUBMIT.
	 */
	public synchronized WapPushSUBMIT getAndMoveSubmitSave(Object sequence){
		WapPushSUBMIT mt = (WapPushSUBMIT)hashMap.get(sequence);
		if (mt != null){
			hashMap.remove(sequence);
			return mt;
		}else{
			return null;
		}
	}
	
	/**
	 * Get size of submitSave pool.
	 * @return pool size (int).
	 */
	public int getSubmitSavePoolSize(){
		return hashMap.size();
	}
	
	/**
	 * Add WAPPush message to submitSave pool.If the same, not add.
	 * @param sequence sequence number of submit.
	 * @param mt WapPushSUBMIT.
	 * @return 0 success or 1 Failure.
	 */
	public synchronized int addSubmitSave(Object sequence, WapPushSUBMIT mt ){
		// On a duplicate sequence the first message is kept and 1 is returned.
		if (hashMap.get(sequence) == null){
			hashMap.put(sequence, mt);
			return 0;
		}
		return 1;
	}
}
