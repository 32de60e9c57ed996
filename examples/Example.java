/*
 * Example: sends one SMS through the library and prints what comes back.
 * Run (after mvn -B test, with the gateway stand-in up):
 *   java -cp target/classes:$HOME/.m2/repository/log4j/log4j/1.2.17/log4j-1.2.17.jar examples/Example.java DEST TEXT
 */
import common.ComFun;
import common.SmsClient;
import common.sms.PowerFlag;

import message.sms.DELIVER;
import message.sms.SUBMIT;
import message.sms.SUBMIT_RESP;

public class Example {
	public static void main(String[] args) throws Exception {
		SmsClient client = new SmsClient();
		client.start();
		for (int i = 0; i < 100 && PowerFlag.getInstance().getConnFlag() != 0; i++) {
			Thread.sleep(100);
		}

		SUBMIT mt = new SUBMIT();
		mt.setSrcID("10657");
		mt.setDestID(args[0]);
		mt.setMsgContent(args[1]);
		System.out.println("sendId: " + ComFun.sendSMS(mt));

		for (int i = 0; i < 50; i++) {
			SUBMIT_RESP resp;
			while ((resp = ComFun.getSubmitResp()) != null) {
				System.out.println("submit answer: result " + resp.getSubmitResult() + ", msgid " + resp.getSubmitReserve()
						+ ", sendId " + resp.getSendId());
			}
			DELIVER sms;
			while ((sms = ComFun.getSMS()) != null) {
				if (sms.getMsgFlag() == 1) {
					System.out.println("status report: msgid " + sms.getMsgContent() + ", state " + sms.getReportState()
							+ " (" + sms.getReserve() + ")");
				} else {
					System.out.println("text from " + sms.getSrcID() + ": " + sms.getMsgContent());
				}
			}
			Thread.sleep(100);
		}
		client.pause();
	}
}
