/*
 * Counts wap-push timestamps taken from WapPushPool that fall in the second just before the
 * current pass. If that second holds more than default_fluxTail entries, it sets the flux-tail
 * flag, sleeps default_fluxSleep ms, then calls setTimeZero. Entries newer than one second are
 * pushed back for a later pass.
 */
package common.wappush;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import message.TimeContainer;

public class FluxTailThread extends Thread {
	private static ResourceBundle pro = ResourceBundle.getBundle("thirdparty");
	private int fluxTail = Integer.parseInt(pro.getString("default_fluxTail"));	// maxsize
	private long fluxSleep = Long.parseLong(pro.getString("default_fluxSleep")); // sleep time
	private WapPushPool wapPushPool = WapPushPool.getInstance();

	public void run(){	
		WapPushPowerFlag wapPushPowerFlag = WapPushPowerFlag.getInstance();
		TimeContainer tc;
		while (wapPushPowerFlag.getFlag() == 0){
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
			Calendar temp = Calendar.getInstance();
			temp.add(Calendar.SECOND, -1);
			int count = 0;
			while((tc=wapPushPool.removeTime())!=null){
				if(temp.before(tc.getTimer())){
					wapPushPool.returnTime(tc); // 不足一秒的留待下次统计
					try{
						Thread.sleep(1000);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
					break;
				}else {
					String timeTemp = sdf.format(temp.getTime());
					String timeTc = sdf.format(tc.getTimer().getTime());
					// Entries older than the previous second are removed without being counted;
					// count restarts at 0 on every outer pass.
					if(timeTemp.equals(timeTc)){
						count++;
						if(count>fluxTail){
							try{
								wapPushPowerFlag.setFluxTail(1);
								Thread.sleep(fluxSleep);
								wapPushPool.setTimeZero();
							}catch(InterruptedException e){
								e.printStackTrace();
							}
						}
						// Runs after every counted entry, so the flag is cleared as soon as the
						// throttling sleep ends.
						wapPushPowerFlag.setFluxTail(0);
					}
				}
			}
			try{
				sleep(5);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}//while
	}
}
