/*
 * Starts the MMS worker threads. The constructor fills the string fields from Config, and setters
 * can override them. start() then launches one check thread plus a send and receive pair per
 * configured count. start(), stop() and pause() write 0, 1 or 2 to the object from
 * MmsPowerFlag.getInstance().
 */
package common;

import common.mms.CheckMsgThread;
import common.mms.MmsPowerFlag;
import common.mms.MmsRecvMsgThread;
import common.mms.MmsSendMsgThread;

import org.apache.log4j.Logger;

public class MmsClient {
	private static Config config = Config.getInstance();
	private static Logger logger = Logger.getLogger("MmsClient.class");
	private String THREADNUM="1";
	private String SERVER_IP = "";
	private String SERVER_PORT="7891";
	private String USERNAME="";
	private String PASSWD="";
	private static MmsPowerFlag mmsPowerFlag = MmsPowerFlag.getInstance();
	public void start(){
		// The flag is set before Integer.parseInt runs, so a non-numeric or null field makes
		// start() throw before any thread starts.
		mmsPowerFlag.setFlag(0);
		int iTHREADNUM = Integer.parseInt(THREADNUM);
		if(iTHREADNUM <=0){
			iTHREADNUM = 1;
		}
		int iSERVER_PORT = Integer.parseInt(SERVER_PORT);
		if(iSERVER_PORT <=0){
			iSERVER_PORT = 7891;
		}
		new CheckMsgThread().start();
		// With THREADNUM "3", pairs 0, 1 and 2 start: six threads besides the check thread.
		for(int i=0;i<iTHREADNUM;i++){
			new MmsSendMsgThread(i,SERVER_IP,iSERVER_PORT,USERNAME,PASSWD).start();
			new MmsRecvMsgThread(i).start();
		}
	}



	public MmsClient(){
		try{
			// Always "1" after construction; only setTHREADNUM changes it. If a Config getter
			// throws, the fields after it keep their defaults.
			THREADNUM = "1";
			SERVER_IP = config.getSERVER_IP();
			SERVER_PORT = config.getMMS_SERVER_PORT();
			USERNAME = config.getUSERNAME_MMS();
			PASSWD = config.getPASSWORD_MMS();

		}catch(Exception e){
			logger.info("The API's property was not found!!");
		}
	}
	public void stop(){
		mmsPowerFlag.setFlag(1);
	}
	public void pause(){
		mmsPowerFlag.setFlag(2);
	}
	public String getTHREADNUM() {
		return THREADNUM;
	}
	public void setTHREADNUM(String threadnum) {
		THREADNUM = threadnum;
	}
	public String getSERVER_IP() {
		return SERVER_IP;
	}
	public void setSERVER_IP(String server_ip) {
		SERVER_IP = server_ip;
	}
	public String getSERVER_PORT() {
		return SERVER_PORT;
	}
	public void setSERVER_PORT(String server_port) {
		SERVER_PORT = server_port;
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
