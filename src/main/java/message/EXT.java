/*
 * Pairs a freshly made header with a ready-built response buffer that the caller supplies.
 */
package message;

import java.nio.ByteBuffer;

/**
 * 返回给网关的消息(响应包)，bb为已写好的整包
 */
public class EXT {
	public MsgHead head;
	private ByteBuffer bb;

	public EXT() {
		head = new MsgHead();
	}

	public ByteBuffer getBb() {
		return bb;
	}

	public void setBb(ByteBuffer bb) {
		this.bb = bb;
	}
}
