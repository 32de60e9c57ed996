package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.wappush.FluxTailThread;
import common.wappush.WapPushPool;

import gateway.Gateway;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import message.TimeContainer;
import message.mms.MmsDELIVER;
import message.mms.MmsSUBMIT;
import message.mms.MmsSUBMIT_RESP;
import message.mmssmil.MmsSmilDELIVER;
import message.mmssmil.MmsSmilSUBMIT;
import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.sms.SUBMIT_RESP;
import message.wappush.WapPushDELIVER;
import message.wappush.WapPushSUBMIT;
import message.wappush.WapPushSUBMIT_RESP;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through the real clients and ComFun, against the gateway stand-in of stubs/.
 */
public class ClientJobsTest {
	private static Gateway gateway;
	private static File dir;
	private static final List<Object> seen = new ArrayList<Object>(); // all that ComFun handed back

	@BeforeClass
	public static void startClients() throws Exception {
		Properties p = new Properties();
		p.load(ClientJobsTest.class.getResourceAsStream("/thirdparty.properties"));
		// The gateway is started before the clients so they have something to connect to.
		gateway = Gateway.start(p);
		dir = Files.createTempDirectory("backend").toFile();
		new SmsClient().start();
		new MmsClient().start();
		new MmsSmilClient().start();
		new WapPushClient().start();
		// Waits up to 10 s (100 × 100 ms) for all four links, and fails the whole class if any
		// link is still down.
		for (int i = 0; i < 100 && !linked(); i++) {
			Thread.sleep(100);
		}
		assertTrue("all four links bound", linked());
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.close();
	}

	private static boolean linked() {
		// A connFlag of 0 on each client's flag means that link is up; for SMS, Connect.getConn
		// sets it on a successful bind.
		return common.sms.PowerFlag.getInstance().getConnFlag() == 0
				&& common.mms.MmsPowerFlag.getInstance().getConnFlag() == 0
				&& common.mmssmil.MmsSmilPowerFlag.getInstance().getConnFlag() == 0
				&& common.wappush.WapPushPowerFlag.getInstance().getConnFlag() == 0;
	}

	/** Waits up to 10 s for something ComFun hands back that matches, and takes it. */
	private static Object await(Predicate<Object> match) throws InterruptedException {
		// Takes about 10 s at most: each pass drains every getter, then looks for a match.
		for (int i = 0; i < 100; i++) {
			Object o;
			while ((o = ComFun.getSubmitResp()) != null) seen.add(o);
			while ((o = ComFun.getSMS()) != null) seen.add(o);
			while ((o = ComFun.getMmsSUBMIT_RESP()) != null) seen.add(o);
			while ((o = ComFun.getMMS()) != null) seen.add(o);
			while ((o = ComFun.getMmsSmilSUBMIT_RESP()) != null) seen.add(o);
			while ((o = ComFun.getSmilMMS()) != null) seen.add(o);
			while ((o = ComFun.getWapPushSUBMIT_RESP()) != null) seen.add(o);
			while ((o = ComFun.getWapPush()) != null) seen.add(o);
			for (Object s : seen) {
				if (match.test(s)) {
					// Returning right after the removal ends the for-each, so the list is never
					// iterated after it changes.
					seen.remove(s);
					return s;
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the null is never returned.
		fail("nothing came back");
		return null;
	}

	/**
	 * Uses a fixed sender and receiver; the echo test expects the text back from 13800000000.
	 */
	private static SUBMIT sms(String text) {
		SUBMIT mt = new SUBMIT();
		mt.setSrcID("10657");
		mt.setDestID("13800000000");
		mt.setMsgContent(text);
		return mt;
	}

	private static File file(String name, int size) throws Exception {
		File f = new File(dir, name);
		byte[] b = new byte[size];
		// The content depends on the index and on the name's length, so files of the same size but
		// different names differ; the byte cast wraps past 127.
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + name.length());
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	/** The file that getFile wrote into out with this ending. */
	private static byte[] written(File out, String ending) throws Exception {
		// Returns the first file in out whose name has the ending, and fails when none does.
		for (File f : out.listFiles()) {
			if (f.getName().endsWith(ending)) return Files.readAllBytes(f.toPath());
		}
		fail("no " + ending + " written");
		return null;
	}

	@Test
	public void smsIsAnsweredReportedAndComesBack() throws Exception {
		final String sendId = ComFun.sendSMS(sms("hello gateway"));
		// The answer is found by the sendId that sendSMS returned.
		final SUBMIT_RESP resp = (SUBMIT_RESP) await(o -> o instanceof SUBMIT_RESP && sendId.equals(((SUBMIT_RESP) o).getSendId()));
		assertEquals(0, resp.getSubmitResult());
		assertEquals("13800000000", resp.getDestID());
		// The status report is the flag-1 deliver whose content is the message id from the
		// answer's reserve field; the echo is a flag-0 deliver with the same text.
		DELIVER report = (DELIVER) await(o -> o instanceof DELIVER && ((DELIVER) o).getMsgFlag() == 1
				&& resp.getSubmitReserve().equals(((DELIVER) o).getMsgContent()));
		assertEquals(0, report.getReportState());
		DELIVER text = (DELIVER) await(o -> o instanceof DELIVER && ((DELIVER) o).getMsgFlag() == 0
				&& "hello gateway".equals(((DELIVER) o).getMsgContent()));
		assertEquals("13800000000", text.getSrcID());
	}

	@Test
	public void longSmsIsSplitAndComesBackJoined() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 150; i++) sb.append((char) ('a' + i % 26));
		// The text is 150 letters plus three Chinese characters. Three submit answers with the one
		// sendId are awaited, and the text must come back as a single deliver.
		final String text = sb.toString() + "长短信";
		final String sendId = ComFun.sendSMS(sms(text));
		for (int part = 0; part < 3; part++) {
			await(o -> o instanceof SUBMIT_RESP && sendId.equals(((SUBMIT_RESP) o).getSendId()));
		}
		await(o -> o instanceof DELIVER && text.equals(((DELIVER) o).getMsgContent()));
	}

	@Test
	public void smsSendRules() throws Exception {
		// A text of exactly LongSms_Len characters is refused with "4".
		char[] tooLong = new char[Integer.parseInt(Config.getInstance().getLongSms_Len())];
		java.util.Arrays.fill(tooLong, 'x');
		assertEquals("4", ComFun.sendSMS(sms(new String(tooLong))));

		String answer = "";
		// Sends as fast as it can, up to 300 times, until sendSMS answers "3".
		for (int i = 0; i < 300 && !"3".equals(answer); i++) {
			answer = ComFun.sendSMS(sms("flux " + i));
		}
		assertEquals("past fluxNum sends in one second", "3", answer);
		Thread.sleep(1100); // the next second lets the other tests send
	}

	@Test
	public void mmsWithPictureTextAndAudioComesBackWithItsFiles() throws Exception {
		// Builds one frame with a 3000-byte picture, 40-byte text and 2000-byte audio lasting 5s.
		// After the answer and its report, the received MMS must write each file back byte for
		// byte, plus a SMIL, read as GBK, that holds an audio element.
		File pic = file("pic.jpg", 3000), txt = file("note.txt", 40), audio = file("tune.amr", 2000);
		MmsSUBMIT mt = new MmsSUBMIT();
		mt.setSenderAddress("10657");
		mt.setTo("13800000001");
		mt.setSubject("photo");
		mt.addFile(pic.getPath(), txt.getPath(), audio.getPath(), "5s");
		final String sendId = ComFun.sendMMS(mt);
		final MmsSUBMIT_RESP resp = (MmsSUBMIT_RESP) await(o -> o instanceof MmsSUBMIT_RESP && sendId.equals(((MmsSUBMIT_RESP) o).getSendId()));
		assertEquals(0, resp.getSubmitResult());
		await(o -> o instanceof MmsDELIVER && ((MmsDELIVER) o).getIsReport() == 1
				&& resp.getSubmitReserve().equals(((MmsDELIVER) o).getMessageID()));
		MmsDELIVER mms = (MmsDELIVER) await(o -> o instanceof MmsDELIVER && "photo".equals(((MmsDELIVER) o).getSubject()));
		assertEquals("13800000001", mms.getSenderAddress());
		File out = new File(dir, "mms");
		assertTrue(mms.getFile(out.getPath()));
		assertArrayEquals(Files.readAllBytes(pic.toPath()), written(out, ".jpg"));
		assertArrayEquals(Files.readAllBytes(txt.toPath()), written(out, ".txt"));
		assertArrayEquals(Files.readAllBytes(audio.toPath()), written(out, ".amr"));
		assertTrue(new String(written(out, ".smil"), "GBK").contains("<audio src="));
	}

	@Test
	public void mmsAddFileRefusesWrongTypeAndTooManyFiles() throws Exception {
		MmsSUBMIT mt = new MmsSUBMIT();
		try {
			// A .bmp picture is refused with a type error.
			mt.addFile("picture.bmp", "", "", "1s");
			fail("a .bmp picture was taken");
		} catch (Exception e) {
			assertEquals("picFile file type error!", e.getMessage());
		}
		// A picture of exactly MAX_SIZE KB is refused, so a single file must stay below that size.
		File big = file("big.jpg", Integer.parseInt(Config.getInstance().getMAX_SIZE()) * 1024);
		try {
			mt.addFile(big.getPath(), "", "", "1s");
			fail("a picture of MAX_SIZE KB was taken");
		} catch (Exception e) {
			assertEquals("picFile file size was over!", e.getMessage());
		}
		// Two files of most/2 bytes each: with MAX_SIZE 100 that is 51199 + 51199 = 102398 bytes,
		// and sendMMS must answer "1" for them.
		int most = Integer.parseInt(Config.getInstance().getMAX_SIZE()) * 1024 - 1;
		MmsSUBMIT tooBig = new MmsSUBMIT();
		tooBig.addFile(file("half.jpg", most / 2).getPath(), "", file("half.amr", most / 2).getPath(), "1s");
		assertEquals("files past MAX_SIZE KB in all", "1", ComFun.sendMMS(tooBig));
		File txt = file("frame.txt", 10);
		// MAX_APPENDIX text-only frames are accepted, and one more throws.
		int max = Integer.parseInt(Config.getInstance().getMAX_APPENDIX());
		for (int i = 0; i < max; i++) {
			mt.addFile("", txt.getPath(), "", "1s");
		}
		try {
			mt.addFile("", txt.getPath(), "", "1s");
			fail("a frame past MAX_APPENDIX was taken");
		} catch (Exception e) {
			assertEquals("file num was over!", e.getMessage());
		}
	}

	@Test
	public void smilMmsComesBackWithItsFiles() throws Exception {
		File smil = new File(dir, "show.smil");
		// A hand-written SMIL naming face.gif is sent with the files, and each file must come back
		// under its own name, the one with no ending included.
		Files.write(smil.toPath(), "<smil><body><par dur=\"5s\"><img src=\"face.gif\"/></par></body></smil>".getBytes());
		File gif = file("face.gif", 1500), notes = file("notes", 30);
		MmsSmilSUBMIT mt = new MmsSmilSUBMIT();
		mt.setSenderAddress("10657");
		mt.setTo("13800000002");
		mt.setSubject("smil show");
		try {
			// The rules match MMS: one file of MAX_SIZE KB throws, and two halves just under that
			// size are refused by sendMmsSmil with "1".
			mt.addFile(file("big.gif", Integer.parseInt(Config.getInstance().getMAX_SIZE()) * 1024).getPath());
			fail("a file of MAX_SIZE KB was taken");
		} catch (Exception e) {
			assertEquals("file size was over!", e.getMessage());
		}
		int most = Integer.parseInt(Config.getInstance().getMAX_SIZE()) * 1024 - 1;
		MmsSmilSUBMIT tooBig = new MmsSmilSUBMIT();
		tooBig.addFile(file("half.gif", most / 2).getPath());
		tooBig.addFile(file("half.txt", most / 2).getPath());
		assertEquals("files past MAX_SIZE KB in all", "1", ComFun.sendMmsSmil(tooBig));
		mt.addFile(gif.getPath());
		mt.addFile(notes.getPath()); // a name with no ending
		mt.addFile(smil.getPath());
		final String sendId = ComFun.sendMmsSmil(mt);
		// The SMIL answer is checked as MmsSUBMIT_RESP, the class that MmsSmilSUBMIT_RESP extends.
		final MmsSUBMIT_RESP resp = (MmsSUBMIT_RESP) await(o -> o instanceof MmsSUBMIT_RESP && sendId.equals(((MmsSUBMIT_RESP) o).getSendId()));
		await(o -> o instanceof MmsSmilDELIVER && ((MmsSmilDELIVER) o).getIsReport() == 1
				&& resp.getSubmitReserve().equals(((MmsSmilDELIVER) o).getMessageID()));
		MmsSmilDELIVER mms = (MmsSmilDELIVER) await(o -> o instanceof MmsSmilDELIVER && "smil show".equals(((MmsSmilDELIVER) o).getSubject()));
		File out = new File(dir, "smil");
		assertTrue(mms.getFile(out.getPath()));
		assertArrayEquals(Files.readAllBytes(smil.toPath()), Files.readAllBytes(new File(out, "show.smil").toPath()));
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(new File(out, "face.gif").toPath()));
		assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(out, "notes").toPath()));
	}

	@Test
	public void attachmentNamedWithAWindowsPathIsWrittenInTheFolderUnderItsOwnName() throws Exception {
		// The block is 4 + 264 + 3 = 271 bytes: ints 1, 1 and 3, a 256-byte zero-padded name, then
		// three data bytes. Both deliver types must write the data as pic.jpg directly in the
		// given folder.
		ByteBuffer block = ByteBuffer.allocate(4 + 264 + 3);
		block.putInt(1).putInt(1).putInt(3).put(Arrays.copyOf("C:\\photos\\pic.jpg".getBytes(), 256)).put(new byte[] { 1, 2, 3 });
		MmsDELIVER mms = new MmsDELIVER();
		mms.setBuff(block.array());
		File out = new File(dir, "windows");
		assertTrue(mms.getFile(out.getPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(out, "pic.jpg").toPath()));
		MmsSmilDELIVER smil = new MmsSmilDELIVER();
		smil.setBuff(block.array());
		File smilOut = new File(dir, "windowsSmil");
		assertTrue(smil.getFile(smilOut.getPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(smilOut, "pic.jpg").toPath()));
	}

	@Test
	public void linkTestAnswerIsBuiltWithItsOwnCommandId() {
		SUBMIT sms = new SUBMIT();
		MmsSUBMIT mms = new MmsSUBMIT();
		MmsSmilSUBMIT smil = new MmsSmilSUBMIT();
		WapPushSUBMIT wapPush = new WapPushSUBMIT();
		// Chained assignment gives all four the link-test answer id, and getInt(4) reads the
		// second header int, the command id, from each built packet.
		sms.head.commandid = mms.head.commandid = smil.head.commandid = wapPush.head.commandid = 0x80000002;
		assertEquals(0x80000002, sms.toByteBuffer().getInt(4));
		assertEquals(0x80000002, mms.toByteBuffer().getInt(4));
		assertEquals(0x80000002, smil.toByteBuffer().getInt(4));
		assertEquals(0x80000002, wapPush.toByteBuffer().getInt(4));
	}

	@Test
	public void fluxTailKeepsTheSendsOfThisSecond() throws Exception {
		WapPushPool.getInstance().addTime(new TimeContainer());
		new FluxTailThread().start();
		Thread.sleep(300); // it looks at the send, too new to count, then waits a second
		assertNotNull("the send is still there to be counted", WapPushPool.getInstance().removeTime());
	}

	@Test
	public void wapPushIsAnsweredAndReceipted() throws Exception {
		WapPushSUBMIT mt = new WapPushSUBMIT();
		mt.setSrc_id("10657");
		mt.setDest_terminal_Id("13800000003");
		mt.setURL_Content("http://wap.example/news");
		mt.setMsg_Content("news");
		mt.setMasID("ID12345678");
		final String sendId = ComFun.sendWapPush(mt);
		final WapPushSUBMIT_RESP resp = (WapPushSUBMIT_RESP) await(o -> o instanceof WapPushSUBMIT_RESP
				&& sendId.equals(((WapPushSUBMIT_RESP) o).getSendId()));
		// Expects result 0, then a receipt found by requestIdentifier that carries back the MAS id
		// and DELIVRD.
		assertEquals(0, resp.getResult());
		WapPushDELIVER receipt = (WapPushDELIVER) await(o -> o instanceof WapPushDELIVER
				&& resp.getRequestIdentifier().equals(((WapPushDELIVER) o).getRequestIdentifier()));
		assertEquals("ID12345678", receipt.getApplicationID());
		assertEquals("DELIVRD", receipt.getResult());

		// The URL is 23 characters, so 118 x's make 141 in all, one past 140; sendWapPush must
		// refuse this with "1".
		char[] text = new char[141 - mt.getURL_Content().length()];
		java.util.Arrays.fill(text, 'x');
		mt.setMsg_Content(new String(text));
		assertEquals("URL and text past 140 bytes", "1", ComFun.sendWapPush(mt));
	}
}
