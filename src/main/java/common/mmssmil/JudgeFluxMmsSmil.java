/*
 * Per-second rate limiter for MMS sending, shared through a singleton: judge returns true while
 * the calls in the current second stay under the configured flux number, and false after that.
 */
package common.mmssmil;

import common.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class JudgeFluxMmsSmil {
    public static Logger logger = Logger.getLogger(JudgeFluxMmsSmil.class);
    private static Config config = Config.getInstance();
    private int fluxNum = 0;
    private int standardFlux;
    private String oldTime = "";
    private static JudgeFluxMmsSmil instance = new JudgeFluxMmsSmil();

    public static JudgeFluxMmsSmil getInstance() {
        return instance;
    }

    public JudgeFluxMmsSmil() {
        SimpleDateFormat sdf = new SimpleDateFormat("mmss");
        oldTime = sdf.format(new Date());
        standardFlux = Integer.parseInt(config.getFluxNum());
    }

    /**
     * Seconds are keyed by the minute-and-second text; the first call in a new second resets the
     * count without adding to it, so with a limit of 3 the calls get true, true, true, false.
     */
    public boolean judge() {
        SimpleDateFormat sdf = new SimpleDateFormat("mmss");
        String newTime = sdf.format(new Date());
        if (oldTime.equals(newTime)) {
            fluxNum++;
            if (fluxNum < standardFlux) {
                logger.debug("the flux is below.");
                return true;
            } else {
                logger.debug("the flux is over.");
                return false;
            }
        } else {
            oldTime = newTime;
            fluxNum = 0;
            logger.debug("refurbish time and fluxNum.");
            return true;
        }
    }
}
