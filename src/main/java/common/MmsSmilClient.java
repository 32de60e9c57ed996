/*
 * Starts, stops and pauses the MMS SMIL worker threads using connection settings taken from the
 * shared Config. start launches one CheckMsgThread and then a numbered send and receive thread
 * pair for each configured thread. stop and pause only change the shared power flag.
 */
package common;

import common.mmssmil.CheckMsgThread;
import common.mmssmil.MmsSmilPowerFlag;
import common.mmssmil.MmsSmilRecvMsgThread;
import common.mmssmil.MmsSmilSendMsgThread;

import java.util.ResourceBundle;

public class MmsSmilClient {
	private static ResourceBundle pro=ResourceBundle.getBundle("thirdparty");
	/**
	 * This value does not come from Config. Only setTHREADNUM changes it, and it must be called
	 * before start to take effect.
	 */
	private static String THREADNUM="1";
	/**
	 * These fields copy values from Config once, when this class is initialized. A later Config
	 * setter therefore does not reach them, and the static setters here must be used instead.
	 */
	private static String SERVER_IP = Config.getInstance().getSERVER_IP();
	private static String SERVER_PORT=Config.getInstance().getMMS_SERVER_PORT();
	private static String USERNAME=Config.getInstance().getUSERNAME_MMS();
	private static String PASSWD=Config.getInstance().getPASSWORD_MMS();
	private static MmsSmilPowerFlag mmsSmilPowerFlag = MmsSmilPowerFlag.getInstance();
	public void start(){
		// start sets the shared flag to 0, while stop sets it to 1 and pause sets it to 2.
		mmsSmilPowerFlag.setFlag(0);
		// Integer.parseInt throws NumberFormatException for non-numeric text, which aborts start
		// before any thread is created. A count of zero or less becomes 1.
		int iTHREADNUM = Integer.parseInt(THREADNUM);
		if(iTHREADNUM <=0){
			iTHREADNUM = 1;
		}
		// For example, "0" or "-5" falls back to 7891, while "abc" throws before any thread
		// starts.
		int iSERVER_PORT = Integer.parseInt(SERVER_PORT);
		if(iSERVER_PORT <=0){
			iSERVER_PORT = 7891;
		}
		// Only one check thread is started, whatever the thread count is.
		new CheckMsgThread().start();
		// With a THREADNUM of "3", indexes 0, 1 and 2 each get a sender and a receiver. That makes
		// six threads in addition to the check thread.
		for(int i=0;i<iTHREADNUM;i++){
			new MmsSmilSendMsgThread(i,SERVER_IP,iSERVER_PORT,USERNAME,PASSWD).start();
			new MmsSmilRecvMsgThread(i).start();
		}
	}
	public void stop(){
		mmsSmilPowerFlag.setFlag(1);
	}
	public void pause(){
		mmsSmilPowerFlag.setFlag(2);
	}
	public static String getTHREADNUM() {
		return THREADNUM;
	}
	public static void setTHREADNUM(String threadnum) {
		THREADNUM = threadnum;
	}
	public static String getSERVER_IP() {
		return SERVER_IP;
	}
	public static void setSERVER_IP(String server_ip) {
		SERVER_IP = server_ip;
	}
	public static String getSERVER_PORT() {
		return SERVER_PORT;
	}
	public static void setSERVER_PORT(String server_port) {
		SERVER_PORT = server_port;
	}
	public static String getUSERNAME() {
		return USERNAME;
	}
	public static void setUSERNAME(String username) {
		USERNAME = username;
	}
	public static String getPASSWD() {
		return PASSWD;
	}
	public static void setPASSWD(String passwd) {
		PASSWD = passwd;
	}

}
