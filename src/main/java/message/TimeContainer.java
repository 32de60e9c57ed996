/*
 * Captures the current time when the object is built and returns that same Calendar.
 */
package message;

import java.util.Calendar;

/**
 * 记录消息发送的时间
 */
public class TimeContainer {
	private Calendar timer = Calendar.getInstance();

	public Calendar getTimer() {
		return timer;
	}
}
