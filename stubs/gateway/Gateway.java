/*
 * STAND-IN for the telecom industry gateway, which these machines do not have.
 * It is not part of the library: it listens on 127.0.0.1 at the SMS, MMS and WAP Push ports
 * of thirdparty.properties, takes the user name / password pair of each port, and speaks the
 * binary protocol as the library writes and reads it (../shared/PROTOCOL.md). Every answer is
 * computed from what it was sent: a submit is answered, reported as delivered and sent back
 * from the handset it went to. Every bound link is tested (APP_ACTIVE_TEST) each ACTIVETEST_INTERVAL
 * seconds, as a gateway does.
 *
 * Run: java stubs/gateway/Gateway.java [path of thirdparty.properties]
 * In a test: Gateway.start(properties), close().
 */
package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class Gateway {
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final AtomicInteger msgid = new AtomicInteger();
	private final AtomicInteger seqno = new AtomicInteger();
	private long activeTestInterval;

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/main/resources/thirdparty.properties");
		p.load(in);
		in.close();
		start(p);
	}

	/** Listens at the three ports of the settings, each with its own user name and password. */
	public static Gateway start(Properties p) throws IOException {
		Gateway g = new Gateway();
		g.activeTestInterval = Long.parseLong(p.getProperty("ACTIVETEST_INTERVAL").trim()) * 1000L;
		g.listen(p.getProperty("SERVER_PORT"), p.getProperty("USERNAME"), p.getProperty("PASSWORD"));
		g.listen(p.getProperty("MMS_SERVER_PORT"), p.getProperty("USERNAME_MMS"), p.getProperty("PASSWORD_MMS"));
		g.listen(p.getProperty("WapPush_SERVER_PORT"), p.getProperty("USERNAME_WAPPUSH"), p.getProperty("PASSWORD_WAPPUSH"));
		return g;
	}

	public void close() throws IOException {
		for (ServerSocket s : servers) {
			s.close();
		}
	}

	private void listen(String port, final String user, final String password) throws IOException {
		final ServerSocket server = new ServerSocket(Integer.parseInt(port.trim()), 50, InetAddress.getByName("127.0.0.1"));
		servers.add(server);
		System.out.println("gateway stand-in: listening on 127.0.0.1:" + server.getLocalPort());
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								serve(s, user, password);
							}
						}.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}.start();
	}

	/** Reads whole packets by their length and answers each. */
	private void serve(Socket s, String user, String password) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = new DataOutputStream(s.getOutputStream()); // synchronized: a packet at a time with the link tests
			boolean bound = false;
			while (true) {
				int len = in.readInt();
				byte[] pack = new byte[len - 4];
				in.readFully(pack);
				ByteBuffer bb = ByteBuffer.wrap(pack);
				int command = bb.getInt();
				int seq = bb.getInt();
				if (command == 0) {
					bound = user.equals(str(bb, 16)) && password.equals(str(bb, 16));
					System.out.println("gateway stand-in: bind on port " + s.getLocalPort() + (bound ? " accepted" : " refused"));
					out.write(packet(0x80000000, seq, new byte[] { (byte) (bound ? 0 : 1) }));
					if (!bound) {
						s.close();
						return;
					}
					activeTest(s, out);
				} else if (!bound) {
					s.close();
					return;
				} else if (command == 2) {
					out.write(packet(0x80000002, seq, new byte[0]));
				} else if (command == 3) {
					submit(out, seq, bb);
				} else if (command == 6) {
					mmsSubmit(out, seq, bb);
				} else if (command == 8) {
					wapPush(out, seq, bb);
				} else if (command == 0x80000002) {
					System.out.println("gateway stand-in: link test answered on port " + s.getLocalPort() + ", seqno " + seq);
				}
				// the client's other answers (APP_*_RESP) are taken, nothing more
			}
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e1) {
			}
		}
	}

	/** Sends APP_ACTIVE_TEST on the link every ACTIVETEST_INTERVAL seconds until it closes. */
	private void activeTest(final Socket s, final OutputStream out) {
		new Thread() {
			public void run() {
				try {
					while (!s.isClosed()) {
						Thread.sleep(activeTestInterval);
						out.write(packet(2, seqno.incrementAndGet(), new byte[0]));
					}
				} catch (Exception e) {
					// closed
				}
			}
		}.start();
	}

	/** APP_SUBMIT: answer, status report, then the same text back from the handset. */
	private void submit(OutputStream out, int seq, ByteBuffer bb) throws IOException {
		bb.position(bb.position() + 32 + 2 + 10 + 1 + 32 + 1); // protocol head .. FeeTerminalType
		byte fmt = bb.get();
		bb.position(bb.position() + 8); // FeeType, FeeCode
		String src = str(bb, 21);
		String dest = str(bb, 32);
		bb.get(); // DestType
		int length = bb.get() & 0xff;
		byte[] text = new byte[Math.min(length, 160)];
		bb.get(text);
		int[] id = answer(out, 0x80000003, seq);

		ByteBuffer report = ByteBuffer.allocate(160);
		report.putInt(id[0]).putInt(id[1]).put(field("DELIVRD", 7));
		out.write(packet(4, seqno.incrementAndGet(), deliver(0x01000000, src, dest, fmt, 7, report.array())));
		out.write(packet(4, seqno.incrementAndGet(), deliver(0, src, dest, fmt, text.length, text)));
	}

	/** APP_DELIVER body: from the handset dest to the number src. */
	private byte[] deliver(int msgId, String src, String dest, byte fmt, int length, byte[] text) {
		ByteBuffer bb = ByteBuffer.allocate(32 + 21 + 10 + 1 + 32 + 1 + 1 + text.length);
		bb.put(new byte[16]).putInt(0).putInt(msgId).put(new byte[8]);
		bb.put(field(src, 21)).put(new byte[10]).put(fmt).put(field(dest, 32)).put((byte) 0);
		bb.put((byte) length).put(text);
		return bb.array();
	}

	/** APP_MMSSUBMIT: answer, report, then the message back from To to SenderAddress with its files. */
	private void mmsSubmit(OutputStream out, int seq, ByteBuffer bb) throws IOException {
		bb.position(bb.position() + 8 + 8 + 8 + 25 + 30 + 10 + 10); // GWID .. VASPID
		String sender = str(bb, 32);
		String to = str(bb, 32);
		bb.position(bb.position() + 10 + 4); // ServiceCode, DeliveryReport
		String subject = str(bb, 120);
		bb.position(bb.position() + 4 + 21 + 4 + 20 + 20 + 5); // ChargedParty .. AppName
		int count = bb.getInt();
		ByteBuffer heads = ByteBuffer.allocate(4 + count * 264);
		ByteBuffer bodies = ByteBuffer.allocate(bb.remaining());
		heads.putInt(count);
		for (int i = 0; i < count; i++) {
			heads.putInt(bb.getInt());
			int len = bb.getInt();
			heads.putInt(len);
			byte[] name = new byte[256];
			bb.get(name);
			heads.put(name);
			byte[] file = new byte[len];
			bb.get(file);
			bodies.put(file);
		}
		int[] id = answer(out, 0x80000006, seq);

		byte[] messageId = ByteBuffer.allocate(25).putInt(id[0]).putInt(id[1]).array();
		out.write(packet(7, seqno.incrementAndGet(), mmsDeliver(messageId, to, sender, 1, "", new byte[4])));
		byte[] files = new byte[heads.position() + bodies.position()];
		System.arraycopy(heads.array(), 0, files, 0, heads.position());
		System.arraycopy(bodies.array(), 0, files, heads.position(), bodies.position());
		out.write(packet(7, seqno.incrementAndGet(), mmsDeliver(new byte[25], to, sender, 0, subject, files)));
	}

	/** APP_MMSDELIVER body (379 bytes) and the attachment block. */
	private byte[] mmsDeliver(byte[] messageId, String sender, String to, int isReport, String subject, byte[] files) {
		ByteBuffer bb = ByteBuffer.allocate(379 + files.length);
		bb.put(new byte[24]).put(messageId).put(new byte[30]).put(field("6.3.0", 10));
		bb.put(field(sender, 32)).put(field(to, 32)).putInt(isReport).put(field(subject, 120));
		bb.put(new byte[6 + 32 + 10]).putInt(0).put(new byte[20 + 30]).put(files);
		return bb.array();
	}

	/** APP_SENDWAPPUSH: answer, then the receipt (APP_NotifyReceipt). */
	private void wapPush(OutputStream out, int seq, ByteBuffer bb) throws IOException {
		bb.position(bb.position() + 32 + 21 + 32); // protocol head, Src_id, Dest_terminal_Id
		int urlLen = bb.getInt();
		bb.position(bb.position() + urlLen + 1); // URL, Msg_Fmt
		int msgLen = bb.getInt();
		bb.position(bb.position() + msgLen); // Msg
		String masId = str(bb, 20);
		int[] id = answer(out, 0x80000008, seq);

		ByteBuffer receipt = ByteBuffer.allocate(32 + 20 + 8 + 13 + 20);
		receipt.put(new byte[32]).put(field(masId, 20)).putInt(id[0]).putInt(id[1]);
		receipt.put(new byte[13]).put(field("DELIVRD", 20));
		out.write(packet(5, seqno.incrementAndGet(), receipt.array()));
	}

	/** A submit's answer: result 0 and a msgid of the stand-in's own numbering. */
	private int[] answer(OutputStream out, int command, int seq) throws IOException {
		int[] id = { command & 0xff, msgid.incrementAndGet() };
		out.write(packet(command, seq, ByteBuffer.allocate(9).put((byte) 0).putInt(id[0]).putInt(id[1]).array()));
		return id;
	}

	private static byte[] packet(int command, int seq, byte[] body) {
		return ByteBuffer.allocate(12 + body.length).putInt(12 + body.length).putInt(command).putInt(seq).put(body).array();
	}

	private static byte[] field(String value, int size) {
		byte[] b = new byte[size];
		byte[] v = value.getBytes();
		System.arraycopy(v, 0, b, 0, Math.min(v.length, size));
		return b;
	}

	private static String str(ByteBuffer bb, int size) {
		byte[] b = new byte[size];
		bb.get(b);
		return new String(b).replaceAll("\0", "").trim();
	}
}
