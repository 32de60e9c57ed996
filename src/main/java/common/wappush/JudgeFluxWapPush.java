package common.wappush;

import common.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class JudgeFluxWapPush {
	public static Logger logger = Logger.getLogger(JudgeFluxWapPush.class);
	private static Config config = Config.getInstance();
	private static JudgeFluxWapPush instance = new JudgeFluxWapPush();
	private int fluxNum = 0; //used to compare with standardFlux.
	private int standardFlux;//Standard flux per second.
	private String oldTime = "";//time of the last check (mmss).
		
	public static JudgeFluxWapPush getInstance(){
		return instance;
	}
	
	public JudgeFluxWapPush(){
		SimpleDateFormat sdf = new SimpleDateFormat("mmss");
		oldTime = sdf.format(new Date());
		// A non-numeric config value throws here, which breaks the static instance creation.
		standardFlux = Integer.parseInt(config.getFluxNum());
	}
	
	public boolean judge(){
		SimpleDateFormat sdf = new SimpleDateFormat("mmss");
		String newTime = sdf.format(new Date());
		// Seconds are compared as minute-plus-second text, so any change of second starts a new
		// counting window.
		if (oldTime.equals(newTime)){			
			fluxNum++;
			// The call that opens a window returns true with the count reset, and later calls
			// count from 1. With standardFlux 3, the calls in one second run reset-true, 1-true,
			// 2-true, 3-false, so three calls pass each second.
			if (fluxNum < standardFlux){
				logger.debug("the flux is below.");
				return true;
			}else{
				logger.debug("the flux is over.");
				return false;
			}
		}else{
			oldTime = newTime;
			fluxNum = 0;
			logger.debug("refurbish time and fluxNum.");
			return true;
		}		
	}
}
