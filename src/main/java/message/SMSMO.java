/*
 * Holder for an upstream message; it starts with an empty header object.
 */
package message;

/**
 * 上行消息
 */
public class SMSMO {
	public MsgHead head;

	public SMSMO() {
		head = new MsgHead();
	}
}
