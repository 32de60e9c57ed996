/*
 * Holds one eagerly created instance, so SMS flow control reuses the WAPPUSH logic through a
 * separate object.
 */
package common.sms;

import common.wappush.JudgeFluxWapPush;

/**
 * 短信流量控制，与WAPPUSH流量控制相同，各自计数
 */
public class JudgeFluxSms extends JudgeFluxWapPush {

	private static JudgeFluxSms instance = new JudgeFluxSms();

	public static JudgeFluxSms getInstance() {
		return instance;
	}
}
