package common.wappush;

import java.util.Hashtable;

import message.wappush.WapPushSUBMIT;

/**
 * This class adapt to save WAPPush message.
 */
public class Queue {
	
	private  static Queue instance = new Queue();
	private  Hashtable hashMap = new Hashtable();
	
	public  static Queue getInstance(){
		return instance;
	}
	
	public Hashtable getHashMap() {
		return hashMap;
	}

	/**
	 * Get the WAPPushSUBMIT by sequence number.
	 * @param sequencel The sequence number of WAPPush.
	 * @return WapPushSUBMIT.
	 */
	public synchronized WapPushSUBMIT getSubmitSave(Object sequencel){
		WapPushSUBMIT mt = (WapPushSUBMIT) hashMap.get(sequencel);
		return mt;
	}
	
	/**
	 * Check sequence number, if appear in collection then remove it.
	 * @param sequencel The sequence number of WAPPush.
	 * @return The result 0 success OR 1 failure.
	 */
	public synchronized int haveAndmoveMsgid(Object sequencel){
		if (hashMap.get(sequencel) !=null){
			hashMap.remove(sequencel);
			return 0;
		}else{
			return 1;
		}
	}
	
	/**
	 * Get WAPPush message from pool by sequence number and the remove.
	 * @param sequencel sequence number of submit.
	 * @return WapPushSUBMIT.
	 */
	public synchronized WapPushSUBMIT getAndMoveSubmitSave(Object sequencel){
		WapPushSUBMIT mt = new WapPushSUBMIT();
		mt = (WapPushSUBMIT)hashMap.get(sequencel);
		if (mt != null){
			hashMap.remove(sequencel);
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
	 * @param sequencel sequence number of submit.
	 * @param mt WapPushSUBMIT.
	 * @return 0 success or 1 Failure.
	 */
	public synchronized int addSubmitSave(Object sequencel, WapPushSUBMIT mt ){
		if (hashMap.get(sequencel) == null){
			hashMap.put(sequencel, mt);
			return 0;
		}
		return 1;
	}
}
