/*
 * Builds 12-byte link-test packets that hold only a header: length 12, command 2, and a sequence
 * number shared by the whole class.
 */
package message;

import java.nio.ByteBuffer;

/**
 * 链路检测包APP_ACTIVE_TEST，只有消息头
 */
public class ACTIVETEST {
	private static int sequence = 0;

	/**
	 * Synchronized so concurrent callers get distinct numbers; the first call returns 1.
	 */
	private synchronized static int getSequence() {
		sequence++;
		return sequence;
	}

	public ByteBuffer getNextActiveTest() {
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(12);
		bb.putInt(2);
		bb.putInt(getSequence());
		bb.flip();
		return bb;
	}
}
