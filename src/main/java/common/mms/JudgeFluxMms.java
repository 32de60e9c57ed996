/*
 * Per-second rate limiter: judge() counts calls that share the same minute-and-second stamp and
 * refuses once the count reaches the configured fluxNum.
 */
package common.mms;

import common.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * <p>
 *  根据流量,是否发送
 * </p>
 */
public class JudgeFluxMms {
  public static Logger logger = Logger.
      getLogger(JudgeFluxMms.class);

  private static Config config;
  private static JudgeFluxMms instance;
  private int fluxNum = 0;
  private int standardFlux;
  private String oldTime = "";

  static {
    config = Config.getInstance();

    instance = new JudgeFluxMms();
  }

  public static JudgeFluxMms getInstance() {
    return instance;
  }

  public JudgeFluxMms() {
    SimpleDateFormat sdf = new SimpleDateFormat("mmss");
    oldTime = sdf.format(new Date());
    standardFlux = Integer.parseInt(config.getFluxNum());

  }

  public boolean judge() {
    SimpleDateFormat sdf = new SimpleDateFormat("mmss");
    String newTime = sdf.format(new Date());

    // With fluxNum 3, the first call in a new second resets the count and returns true, the next
    // two raise it to 1 and 2 and return true, and the fourth reaches 3 and returns false.
    if (oldTime.equals(newTime)) {
      fluxNum++;
      if (fluxNum < standardFlux) {
        logger.debug("the flux is below.");
        return true;

      }
      else {
        logger.debug("the flux is over.");
        return false;
      }
    }
    else {
      oldTime = newTime;
      fluxNum=0;
      logger.debug("refurbish time and fluxNum.");
      return true;
    }
  }

}
