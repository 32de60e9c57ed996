package common;

import static org.junit.Assert.assertEquals;

import common.sms.LongSmsQueue;
import common.sms.SmsPool;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;

import message.sms.SUBMIT;

import org.junit.Test;

/**
 * The SMS clean-up threads, against a socket of the test's own that binds the link and
 * then never answers a submit.
 */
public class SmsCheckThreadsTest {
	@Test
	public void unansweredSubmitIsResentThenDroppedAndIncompleteLongSmsIsDropped() throws Exception {
		// A one-second overtime, a single resend and a short long-SMS sleep let the clean-up
		// threads finish within the seven-second read loop below.
		Config.getInstance().setOvertime("1000");
		Config.getInstance().setResend_Count("1");
		Config.getInstance().setConnLongSmsSleep("1");
		int port = Integer.parseInt(ResourceBundle.getBundle("thirdparty").getString("SERVER_PORT"));
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		new SmsClient().start();
		Socket s = server.accept();
		// The 200 ms read timeout wakes the read loop often enough to check its deadline while the
		// client sends nothing.
		s.setSoTimeout(200);
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		in.readFully(new byte[44]); // APP_BIND
		out.write(ByteBuffer.allocate(13).putInt(13).putInt(0x80000000).putInt(1).put((byte) 0).array());
		// Gives the client time to take the bind answer before the submit goes out.
		Thread.sleep(200);

		SUBMIT mt = new SUBMIT();
		mt.setDestID("13800000000");
		mt.setMsgContent("no answer");
		ComFun.sendSMS(mt);

		// part 1 of 2 of a long SMS whose last part never comes
		ByteBuffer deliver = ByteBuffer.allocate(12 + 32 + 21 + 10 + 1 + 32 + 1 + 1 + 10);
		// Command 4 is APP_DELIVER, and format 8 carries the concatenation header 5,0,3,9,2,1:
		// reference 9, two parts, this one first.
		deliver.putInt(deliver.capacity()).putInt(4).putInt(7).put(new byte[32 + 21 + 10]).put((byte) 8);
		deliver.put("13800000000".getBytes()).put(new byte[21]).put((byte) 0).put((byte) 10);
		deliver.put(new byte[] { 5, 0, 3, 9, 2, 1, 0, 'h', 0, 'i' });
		out.write(deliver.array());
		// Polls for at most 30 × 50 ms = 1.5 s.
		for (int i = 0; i < 30 && LongSmsQueue.getInstance().getPoolSize() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("the part waits for the rest", 1, LongSmsQueue.getInstance().getPoolSize());

		int submits = 0;
		int lastMsgId = -1;
		long end = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < end) {
			try {
				int len = in.readInt();
				// The length counts its own four bytes, so the body starts at the command.
				byte[] body = new byte[len - 4];
				in.readFully(body);
				ByteBuffer bb = ByteBuffer.wrap(body);
				// Only APP_SUBMIT (command 3) is counted; link tests and other packets are read
				// and skipped.
				if (bb.getInt() == 3) {
					submits++;
					bb.position(8 + 8 + 8 + 4);
					lastMsgId = bb.getInt(); // the resend count
				}
			} catch (java.net.SocketTimeoutException e) {
				// nothing now
			}
		}
		// One first send plus resend_Count = 1 resend gives 2.
		assertEquals("sent once and resent resend_Count times", 2, submits);
		assertEquals(1, lastMsgId);
		assertEquals("dropped after the last resend", 0, SmsPool.getInstance().getSubmitSavePoolSize());
		assertEquals("the incomplete long SMS dropped", 0, LongSmsQueue.getInstance().getPoolSize());
		s.close();
		server.close();
	}
}
