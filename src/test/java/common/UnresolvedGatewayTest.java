package common;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * A gateway address that does not resolve (a mistyped IPv6 address, which needs no name
 * lookup): the clients try again every default_reConn ms, and each try must give back its socket.
 */
public class UnresolvedGatewayTest {

	private static long sockets() throws Exception {
		// Counts this process's open sockets. It needs Linux /proc.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (Exception e) {
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	@Test
	public void triesAgainstAnAddressThatDoesNotResolveKeepNoSocket() throws Exception {
		// The brackets make this an IPv6 literal. The JDK rejects it as malformed without any name
		// lookup, so each try fails at once.
		String ip = "[gateway]";
		SmsClient sms = new SmsClient();
		sms.setSERVER_IP(ip);
		sms.start();
		MmsClient mms = new MmsClient();
		mms.setSERVER_IP(ip);
		mms.start();
		// This setter is called on the class, before the instance starts.
		MmsSmilClient.setSERVER_IP(ip);
		new MmsSmilClient().start();
		WapPushClient wapPush = new WapPushClient();
		wapPush.setSERVER_IP(ip);
		wapPush.start();
		Thread.sleep(1500); // the first tries, and the one socket that the JDK keeps for its channels
		// The baseline is taken after the first tries. From here on a leak would add about one
		// socket per try on each link.
		long before = sockets();
		Thread.sleep(3000); // three more tries or so on each link
		assertEquals(before, sockets());
	}
}
