/*
 * Starts the WAP Push worker threads from settings read through Config, using 7892 as the default
 * port. start() launches one check thread and a send and receive pair per configured count, with
 * indices from 0. stop() and pause() only set the object from WapPushPowerFlag.getInstance() to 1
 * or 2, and start() sets it to 0.
 */
package common;

import common.wappush.CheckMsgThread;
import common.wappush.WapPushPowerFlag;
import common.wappush.WapPushRecvMsgThread;
import common.wappush.WapPushSendMsgThread;

import org.apache.log4j.Logger;

public class WapPushClient {
	private static Config config = Config.getInstance();
	private static Logger logger = Logger.getLogger("WapPushClient.class");
	private String WapPush_THREADNUM="1";
	private String SERVER_IP = "";
	private String WapPush_SERVER_PORT="7892";
	private String USERNAME="";
	private String PASSWORD="";
	private static WapPushPowerFlag powerFlag = WapPushPowerFlag.getInstance();
	public void start(){
		powerFlag.setFlag(0);
		// parseInt throws on a null or non-numeric value, so a bad setter argument stops start()
		// after the flag is reset.
		int iTHREADNUM = Integer.parseInt(WapPush_THREADNUM);
		if(iTHREADNUM <=0){
			iTHREADNUM = 1;
		}
		int iSERVER_PORT = Integer.parseInt(WapPush_SERVER_PORT);
		// A port of 0 or less falls back to 7892.
		if(iSERVER_PORT <=0){
			iSERVER_PORT = 7892;
		}
		new CheckMsgThread().start();
		for(int i=0;i<iTHREADNUM;i++){
			new WapPushSendMsgThread(i,SERVER_IP,iSERVER_PORT,USERNAME,PASSWORD).start();
			new WapPushRecvMsgThread(i).start();
		}
	}



	public WapPushClient(){
		try{
			// The thread count is not read from Config; it stays "1" unless setWapPush_THREADNUM
			// changes it before start().
			WapPush_THREADNUM = "1";
			SERVER_IP = config.getSERVER_IP();
			// If this getter throws, SERVER_IP keeps its new value, and the port, user name and
			// password keep their field defaults.
			WapPush_SERVER_PORT = config.getWapPush_SERVER_PORT();
			USERNAME = config.getUSERNAME_WAPPUSH();
			PASSWORD = config.getPASSWORD_WAPPUSH();
		}catch(Exception e){
			logger.info("The API's property was not found!!");
		}
	}
	public void stop(){
		powerFlag.setFlag(1);
	}
	public void pause(){
		powerFlag.setFlag(2);
	}
	public String getSERVER_IP() {
		return SERVER_IP;
	}
	public void setSERVER_IP(String server_ip) {
		SERVER_IP = server_ip;
	}
	public String getWapPush_SERVER_PORT() {
		return WapPush_SERVER_PORT;
	}
	public void setWapPush_SERVER_PORT(String wapPush_SERVER_PORT) {
		WapPush_SERVER_PORT = wapPush_SERVER_PORT;
	}
	public String getUSERNAME() {
		return USERNAME;
	}
	public void setUSERNAME(String username) {
		USERNAME = username;
	}
	public String getPASSWORD() {
		return PASSWORD;
	}
	public void setPASSWORD(String password) {
		PASSWORD = password;
	}
	public String getWapPush_THREADNUM() {
		return WapPush_THREADNUM;
	}
	public void setWapPush_THREADNUM(String wapPush_THREADNUM) {
		WapPush_THREADNUM = wapPush_THREADNUM;
	}




}
