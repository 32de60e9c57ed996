/*
 * Plain holder for the three header ints; only seqno has accessors.
 */
package message;

/**
 * 消息头：总长度(含消息头)、命令字、序列号，各4字节
 */
public class MsgHead {
	public int len;
	public int commandid;
	public int seqno;

	public int getSeqno() {
		return seqno;
	}

	public void setSeqno(int seqno) {
		this.seqno = seqno;
	}
}
