/*
 * A singleton subclass of the WAPPUSH flag holder, so SMS code gets its own flag object.
 */
package common.sms;

import common.wappush.WapPushPowerFlag;

/**
 * 短信标志位，与WAPPUSH标志位相同，各自一个实例
 */
public class PowerFlag extends WapPushPowerFlag {

	private static PowerFlag instance = new PowerFlag();

	public static PowerFlag getInstance() {
		return instance;
	}
}
