package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.sms.SmsPool;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.wappush.WapPushDELIVER;

import org.junit.Test;

/**
 * The SMS and WAP Push links against a socket of the test's own, which plays the gateway: a
 * refused bind on a link that stays open, packets that come in pieces, as TCP may hand them over.
 */
public class LinkReadsTest {

	/**
	 * Binds only on loopback with a backlog of 1. The 10 s accept timeout makes a client that
	 * never connects fail the test instead of hanging it.
	 */
	private static ServerSocket listen(String portKey) throws Exception {
		int port = Integer.parseInt(ResourceBundle.getBundle("thirdparty").getString(portKey));
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		return server;
	}

	/** Takes the client's next link and answers its APP_BIND with this status. */
	private static Socket bind(ServerSocket server, int status) throws Exception {
		Socket s = server.accept();
		// APP_BIND is always 44 bytes: the 12-byte head plus a 16-byte user name and a 16-byte
		// password.
		new DataInputStream(s.getInputStream()).readFully(new byte[44]);
		// The bind answer is 13 bytes: the length, command 0x80000000, a fixed seqno of 1, then
		// the status byte (0 accepts).
		s.getOutputStream().write(ByteBuffer.allocate(13).putInt(13).putInt(0x80000000).putInt(1).put((byte) status).array());
		return s;
	}

	/** Writes the packet in three pieces, the head cut after 5 bytes and the body after 20. */
	private static void writeInPieces(Socket s, byte[] packet) throws Exception {
		// The first cut falls inside the 12-byte head, so the length is whole but the command is
		// not. The packet must be longer than 25 bytes.
		OutputStream out = s.getOutputStream();
		out.write(packet, 0, 5);
		out.flush();
		// The pauses make each piece likely to arrive as a read of its own.
		Thread.sleep(200);
		out.write(packet, 5, 20);
		out.flush();
		Thread.sleep(200);
		out.write(packet, 25, packet.length - 25);
		out.flush();
	}

	private static <T> T await(Callable<T> poll) throws Exception {
		// Tries 50 times, 100 ms apart, about 5 s in all. A null result means nothing yet, so
		// callers return "" to signal done.
		for (int i = 0; i < 50; i++) {
			T t = poll.call();
			if (t != null) return t;
			Thread.sleep(100);
		}
		fail("nothing came back");
		return null;
	}

	/** An APP_DELIVER from 13800000000 with this text (format 15) or long-SMS segment (format 8). */
	private static byte[] deliver(int fmt, byte[] text) {
		// 110 bytes plus the text. For "hello from a phone" that is 110 + 18 = 128.
		ByteBuffer d = ByteBuffer.allocate(12 + 32 + 21 + 10 + 1 + 32 + 1 + 1 + text.length);
		// Command 4 (APP_DELIVER), seqno 8, then 63 zero bytes before the format byte.
		d.putInt(d.capacity()).putInt(4).putInt(8).put(new byte[32 + 21 + 10]).put((byte) fmt);
		d.put(Arrays.copyOf("13800000000".getBytes(), 32)).put((byte) 0).put((byte) text.length).put(text);
		return d.array();
	}

	@Test
	public void smsLinkBindsAgainAfterARefusalAndReadsWhatComesInPieces() throws Exception {
		ServerSocket server = listen("SERVER_PORT");
		new SmsClient().start();
		// The refused socket is left open here, so only the client can let go of it.
		Socket refused = bind(server, 1); // the link stays open: the client must let it go and bind anew
		Socket s = bind(server, 0);
		// Waits until the SMS link's conn flag reads 0 after the accepted bind.
		await(() -> common.sms.PowerFlag.getInstance().getConnFlag() == 0 ? "" : null);
		Thread.sleep(1500); // the receiving thread is at its read by then

		writeInPieces(s, deliver(15, "hello from a phone".getBytes()));
		assertEquals("hello from a phone", await(() -> ComFun.getSMS()).getMsgContent());

		// a long SMS whose last part comes first
		s.getOutputStream().write(deliver(8, new byte[] { 5, 0, 3, 9, 2, 2, 0, 'y', 0, 'o' }));
		// This is the standard concatenated-SMS header: length 5, element 0, element length 3,
		// reference 9, 2 parts, and this part's number. The text is UCS-2, two bytes per
		// character.
		s.getOutputStream().write(deliver(8, new byte[] { 5, 0, 3, 9, 2, 1, 0, 'h', 0, 'i' }));
		DELIVER joined = await(() -> ComFun.getSMS());
		// The parts are joined in part order, not arrival order.
		assertEquals("hiyo", joined.getMsgContent());

		// a long SMS with room in the pool for fewer parts than it has is refused whole
		SmsPool pool = SmsPool.getInstance();
		int containCount = Integer.parseInt(Config.getInstance().getDefault_poolNum());
		// Fills all but two places of the pool. The negative keys are taken out again below.
		for (int i = 1; i < containCount - 1; i++) {
			SUBMIT saved = new SUBMIT();
			saved.setSendTime(Calendar.getInstance());
			pool.addSubmitSave(Integer.valueOf(-i), saved);
		}
		char[] text = new char[150];
		Arrays.fill(text, 'x');
		SUBMIT mt = new SUBMIT();
		mt.setDestID("13800000000");
		mt.setMsgContent(new String(text));
		// The test expects "1" for a message refused whole.
		assertEquals("1", ComFun.sendSMS(mt));
		assertEquals("no part queued", containCount - 2, pool.getSubmitSize() + pool.getSubmitSavePoolSize());
		for (int i = 1; i < containCount - 1; i++) {
			pool.getAndMoveSubmitSave(Integer.valueOf(-i));
		}

		// a head whose length no SMS packet has: the client drops the link and binds anew
		s.getOutputStream().write(ByteBuffer.allocate(12).putInt(Integer.MAX_VALUE).putInt(4).putInt(10).array());
		// If the client did not connect again after the bad head, this accept would time out after
		// 10 s.
		bind(server, 0).close();
		s.close();
		refused.close();
		server.close();
	}

	@Test
	public void wapPushReceiptThatComesInPiecesIsRead() throws Exception {
		ServerSocket server = listen("WapPush_SERVER_PORT");
		new WapPushClient().start();
		Socket s = bind(server, 0);
		await(() -> common.wappush.WapPushPowerFlag.getInstance().getConnFlag() == 0 ? "" : null);
		Thread.sleep(1500); // the receiving thread is at its read by then

		// 12 + 32 + 20 + 8 + 13 + 20 = 105 bytes, with command 5 and seqno 3.
		ByteBuffer receipt = ByteBuffer.allocate(12 + 32 + 20 + 8 + 13 + 20);
		receipt.putInt(receipt.capacity()).putInt(5).putInt(3).put(new byte[32]);
		receipt.put(Arrays.copyOf("ID12345678".getBytes(), 20)).putInt(0xab).putInt(0xcd).put(new byte[13]);
		receipt.put(Arrays.copyOf("DELIVRD".getBytes(), 20));
		writeInPieces(s, receipt.array());
		WapPushDELIVER got = await(() -> ComFun.getWapPush());
		// The two ints 0xab and 0xcd are expected back as the identifier "abcd".
		assertEquals("abcd", got.getRequestIdentifier());
		assertEquals("DELIVRD", got.getResult());
		s.close();
		server.close();
	}
}
