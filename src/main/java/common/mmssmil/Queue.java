/*
 * Holds, in one shared Hashtable, the SMIL MMS submits that were sent and still await an answer,
 * keyed by sequence number. The send thread adds each submit before writing it, and the read
 * thread takes it out when the answer arrives. The changing methods are synchronized, so each
 * lookup-and-change happens as one step.
 */
package common.mmssmil;

import java.util.Hashtable;

import message.mmssmil.MmsSmilSUBMIT;

/**
 * 消息队列
 *
 */
public class Queue {
	
	//唯一实例
	private static Queue instance = new Queue();

	//SMIL彩信提交等待响应的消息池
	private Hashtable hashMap = new Hashtable();

	//得到唯一实例
	public static Queue getInstance(){
		return instance;
	}

	public Hashtable getHashMap(){
		return hashMap;
	}

	/*****************MMS******************/

	/**
	 * 多媒体消息提交等待响应的消息池
	 */
	public synchronized MmsSmilSUBMIT getSubmitSave(Object sequence)
	{
        MmsSmilSUBMIT mt = (MmsSmilSUBMIT)hashMap.get(sequence);
		return mt;
	}
	
    /**
     * Returns 0 after removing an entry that was present, and 1 when there was none.
     */
    public synchronized int haveAndmoveMsgid(Object sequence) {
        if(hashMap.get(sequence) != null){
            hashMap.remove(sequence);
            return 0;
        }else{
            return 1;
        }

    }

	public  synchronized MmsSmilSUBMIT getAndMoveSubmitSave(Object sequence){
		MmsSmilSUBMIT mt = (MmsSmilSUBMIT)hashMap.get(sequence);
	    if(mt != null){
			hashMap.remove(sequence);
	        return mt ;
	    }else{
	        return null;
	    }
	}
	
	public int getSubmitSavePoolSize(){
		return hashMap.size();
	}
	
	/**
	 * 多媒体消息提交等待响应的消息池
	 */
	public synchronized int addSubmitSave(Object sequence, MmsSmilSUBMIT mt)
	{
        // Returns 1 and keeps the existing submit when the key is already taken.
        if(hashMap.get(sequence) == null){
			hashMap.put(sequence, mt);
            return 0;
        }else{
            return 1;
        }
	}
}
