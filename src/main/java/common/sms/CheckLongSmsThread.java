/*
 * Background loop that, while the shared PowerFlag flag reads 0, asks the LongSmsQueue singleton
 * about once a second to drop parts older than the configured limit, and logs how many it dropped.
 */
package common.sms;

import common.Config;

import org.apache.log4j.Logger;

/**
 * 清理长短信队列：丢弃等待超过connLongSmsSleep秒的分片
 */
public class CheckLongSmsThread extends Thread {

	private static Logger logger = Logger.getLogger(CheckLongSmsThread.class);
	private static Config config = Config.getInstance();
	private LongSmsQueue longSmsQueue = LongSmsQueue.getInstance();
	private PowerFlag powerFlag = PowerFlag.getInstance();
	/**
	 * The config value is in seconds; multiplying by 1000 gives milliseconds, so "30" becomes
	 * 30000.
	 */
	private long connLongSmsSleep = Long.parseLong(config.getConnLongSmsSleep()) * 1000;

	public void run(){
		while(powerFlag.getFlag() == 0){
			try{
				int count = longSmsQueue.delOverTime(connLongSmsSleep);
				if(count > 0){
					logger.debug("long sms parts dropped:" + count);
				}
				Thread.sleep(1000);
			}catch(Exception e){
				logger.error(this, e);
			}
		}
	}
}
