package common;

import static org.junit.Assert.assertEquals;

import gateway.Gateway;

import java.util.Properties;

import message.sms.SUBMIT;

import org.junit.Test;

/**
 * A bind with a wrong password leaves the SMS link down.
 */
public class RefusedBindTest {
	@Test
	public void wrongPasswordLeavesTheLinkDown() throws Exception {
		Properties p = new Properties();
		p.load(RefusedBindTest.class.getResourceAsStream("/thirdparty.properties"));
		Gateway gateway = Gateway.start(p);
		try {
			SmsClient client = new SmsClient();
			client.setPASSWD("wrong");
			client.start();
			Thread.sleep(3000); // time for two binds
			SUBMIT mt = new SUBMIT();
			mt.setDestID("13800000000");
			mt.setMsgContent("hello");
			// "2" is what sendSMS gives while the link is down.
			assertEquals("2", ComFun.sendSMS(mt));
		} finally {
			// Closes the listening ports so that later tests can bind them.
			gateway.close();
		}
	}
}
