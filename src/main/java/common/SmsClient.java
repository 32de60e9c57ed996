/*
 * Starts the SMS worker threads from the "thirdparty" ResourceBundle. start() launches a check
 * thread, a long-SMS check thread, and a send and receive pair per configured count. start(),
 * stop() and pause() set the object from PowerFlag.getInstance() to 0, 1 or 2.
 */
package common;

import common.sms.CheckLongSmsThread;
import common.sms.CheckMsgThread;
import common.sms.PowerFlag;
import common.sms.SmsRecvMsgThread;
import common.sms.SmsSendMsgThread;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class SmsClient {
	private ResourceBundle pro=null;
	private static Logger logger = Logger.getLogger("SmsClent.class");
	private String THREADNUM="1";
	private String SERVER_IP = "";
	private String SERVER_PORT="7890";
	private String USERNAME="";
	private String PASSWD="";
	private PowerFlag powerFlag = PowerFlag.getInstance();
	public void start(){
		powerFlag.setFlag(0);
		// A THREADNUM or SERVER_PORT that is not an integer makes parseInt throw here, after the
		// flag is already 0 and before any thread starts.
		int iTHREADNUM = Integer.parseInt(THREADNUM);
		if(iTHREADNUM <=0){
			iTHREADNUM = 1;
		}
		int iSERVER_PORT = Integer.parseInt(SERVER_PORT);
		// A port of 0 or less falls back to 7890. Fields keep the strings as given.
		if(iSERVER_PORT <=0){
			iSERVER_PORT = 7890;
		}
		new CheckMsgThread().start();
		new CheckLongSmsThread().start();
		for(int i=0;i<iTHREADNUM;i++){
			new SmsSendMsgThread(i,SERVER_IP,iSERVER_PORT,USERNAME,PASSWD).start();
			new SmsRecvMsgThread(i).start();
		}

	}

	public SmsClient(){
		try{
			// A missing bundle or key is caught below. The fields read before the failure keep
			// their new values, and the rest keep their defaults.
			pro=ResourceBundle.getBundle("thirdparty");
			THREADNUM=pro.getString("THREADNUM");
			SERVER_IP = pro.getString("SERVER_IP");
			SERVER_PORT=pro.getString("SERVER_PORT");
			USERNAME=pro.getString("USERNAME");
			PASSWD=pro.getString("PASSWORD");

		}catch(Exception e){
			logger.info(new StringBuffer("The API's property was not found!!").append(e).toString());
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
	public String getTHREADNUM() {
		return THREADNUM;
	}
	public void setTHREADNUM(String threadnum) {
		THREADNUM = threadnum;
	}
	public String getUSERNAME() {
		return USERNAME;
	}
	public void setUSERNAME(String username) {
		USERNAME = username;
	}
	public String getPASSWD() {
		return PASSWD;
	}
	public void setPASSWD(String passwd) {
		PASSWD = passwd;
	}


}
