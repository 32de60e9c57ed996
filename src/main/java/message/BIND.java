/*
 * Builds the 44-byte bind packet: a 12-byte header with command 0 and sequence 1, then the user
 * name and the password in 16-byte fields.
 */
package message;

import common.ComFun;

import java.nio.ByteBuffer;

/**
 * 绑定包APP_BIND：消息头 + 用户名Octet[16] + 密码Octet[16]
 */
public class BIND {
	public ByteBuffer getBIND(String userName, String passwd) {
		ByteBuffer bb = ByteBuffer.allocate(44);
		bb.putInt(44);
		bb.putInt(0);
		bb.putInt(1);
		bb.put(ComFun.StringtoBytes(new byte[16], userName));
		bb.put(ComFun.StringtoBytes(new byte[16], passwd));
		// Flipping lets the caller read the packet from position 0.
		bb.flip();
		return bb;
	}
}
