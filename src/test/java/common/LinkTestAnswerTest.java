package common;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The SMS client answers the gateway's link test, against a socket of the test's own that binds
 * the link: without that answer, stop() would wait for the gateway forever.
 */
public class LinkTestAnswerTest {
	@Test
	public void gatewaysLinkTestIsAnsweredWithItsSeqno() throws Exception {
		int port = Integer.parseInt(ResourceBundle.getBundle("thirdparty").getString("SERVER_PORT"));
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		new SmsClient().start();
		Socket s = server.accept();
		// Read timeout, so that a missing answer fails the test instead of blocking it.
		s.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		in.readFully(new byte[44]); // APP_BIND
		out.write(ByteBuffer.allocate(13).putInt(13).putInt(0x80000000).putInt(1).put((byte) 0).array());
		// Seqno 77, so the answer can be told apart from the client's own packets.
		out.write(ByteBuffer.allocate(12).putInt(12).putInt(2).putInt(77).array()); // APP_ACTIVE_TEST

		int len;
		int command;
		int seq;
		// Each packet is consumed whole by its length (len - 12 bytes after the head), so the next
		// read starts at a head.
		do { // past the client's own link test
			len = in.readInt();
			command = in.readInt();
			seq = in.readInt();
			in.readFully(new byte[len - 12]);
		} while (command == 2);
		assertEquals("APP_ACTIVE_TEST_RESP", 0x80000002, command);
		// The answer must carry the gateway's seqno, not one of the client's own.
		assertEquals(77, seq);
		s.close();
		server.close();
	}
}
