/*
 * Loads the interface settings for the SMS, MMS and WAP push channels from the classpath resource
 * bundle named thirdparty into one shared instance. Every field starts with a built-in default and
 * is overwritten only when its key is found, so a partial or absent file still yields a usable
 * object. All values stay as strings, and callers parse them where they use them, as MmsSmilClient
 * does with the MMS port. The single instance is built when the class loads, and getInstance hands
 * it out. The setters change that one shared object for every caller.
 */
package common;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * 从thirdparty资源文件读取接口配置,读取失败的项保留默认值
 */
public class Config {
	/**java的log管理插件<b>log4j</b>*/
	private static Logger logger = Logger.getLogger("Config.class");
	/**thirdparty资源文件*/
	private ResourceBundle pro = null;
	/**服务器的IP*/
	private String SERVER_IP = "";
	/**发送可用测试信息的时间间隔*/
	private String ACTIVETEST_INTERVAL="30"; //激活测试
	/**用户名*/
	private String USERNAME="";
	/**密码*/
	private String PASSWORD="";


	/********************************------短信部分------**************************************/
	/**端口号*/
	private String SERVER_PORT="7890";
	/**线程数*/
	private String THREADNUM="1";
	/**业务ID*/
	private String INTERSERVICEID="10";


	/********************************------彩信部分------**************************************/
	/**用户名*/
	private String USERNAME_MMS="";
	/**密码*/
	private String PASSWORD_MMS="";

	/**彩信的端口号*/
	private String MMS_SERVER_PORT = "7891";
	/**彩信的线程数*/
	private String MMS_THREADNUM = "1";
	/**彩信的业务ID*/
	private String MMS_INTERSERVICEID = "5";
	/**彩信验证时检查的附件最大个数*/
	private String MAX_APPENDIX ="20";
	/**彩信验证时检查的附件最大长度*/
	private String MAX_SIZE = "100";


	/***********************************------wap_push部分--------*************************************************/
	/**用户名*/
	private String USERNAME_WAPPUSH="";
	/**密码*/
	private String PASSWORD_WAPPUSH="";

	/**wap_push的端口*/
	private String WapPush_SERVER_PORT="7892";
	/**WapPush的线程数*/
	private String WapPush_THREADNUM="1";
	/**wap的业务ID*/
	private String WapPush_INTERSERVICEID="10";



	/************************************-------长短信部分--------*******************************************************/
	/**长短信的长度*/
	private String longSms_Len = "670";

	/************************************------发送相关---------**********************************************/
	/**最大发送重发池的大小*/
	private String default_poolNum = "500";
	/**流量控制参数*/
	private String fluxNum="100";
	/**默认的每条短信间发送的间隔时间,0表示没有间隔*/
	private String default_submitSleep = "0";
	/**默认的重发最大次数*/
	private String resend_Count = "1";
	/**默认的重连时间间隔*/
	private String default_reConn ="1000";
	/**发送短信时是否检查响应,0:不检查;1:检查-默认不检查*/
	private String useSubmitResp ="0";
	/**超时时间*/
	private String overtime = "600000";
	/**开始检查消息的条数*/
	private String startCheckMsg = "100";

	/************************------------长短信发送相关-------------************************************/
	/**长短信发送的休眠参数*/
	private String connLongSmsSleep = "180";
	/**普通短信的长度标准*/
	private String normalSmsLen = "140";


	/**
	 * Each key is read in its own try block, so a missing key only logs at info level and leaves
	 * that field's default in place; the keys that follow are still read. For example, a file
	 * without longSms_Len keeps "670" while the other keys are still loaded.
	 */
	public Config(){
		// This outer try is reached by a failure only from getBundle. The inner catches absorb
		// every per-key error, including the MissingResourceException or ClassCastException that
		// getString can throw.
		try{
			// getBundle resolves thirdparty for the default locale on the classpath and throws
			// MissingResourceException when no such bundle exists. In that case every field keeps
			// its initializer value.
			pro=ResourceBundle.getBundle("thirdparty");
			//基础设置
			try{ SERVER_IP=pro.getString("SERVER_IP");}		catch(Exception e){logger.info(new StringBuffer("The API's property SERVER_IP was not found!!").append(e).toString());}
			// A missing key keeps "30". The value is stored unparsed, so a non-numeric entry is
			// accepted here and only fails where a caller converts it.
			try{ ACTIVETEST_INTERVAL=pro.getString("ACTIVETEST_INTERVAL");}		catch(Exception e){logger.info(new StringBuffer("The API's property ACTIVETEST_INTERVAL was not found!!").append(e).toString());}
			try{ USERNAME=pro.getString("USERNAME");}		catch(Exception e){logger.info(new StringBuffer("The API's property USERNAME was not found!!").append(e).toString());}
			// The value is kept exactly as the bundle returns it. A missing key leaves the empty
			// string, which reaches getPASSWORD unchanged.
			try{ PASSWORD=pro.getString("PASSWORD");}		catch(Exception e){logger.info(new StringBuffer("The API's property PASSWORD was not found!!").append(e).toString());}

			//短信
			try{ SERVER_PORT=pro.getString("SERVER_PORT");}		catch(Exception e){logger.info(new StringBuffer("The API's property SERVER_PORT was not found!!").append(e).toString());}
			try{ INTERSERVICEID=pro.getString("INTERSERVICEID");}		catch(Exception e){logger.info(new StringBuffer("The API's property INTERSERVICEID was not found!!").append(e).toString());}
			//彩信
			try{ USERNAME_MMS=pro.getString("USERNAME_MMS");}		catch(Exception e){logger.info(new StringBuffer("The API's property USERNAME_MMS was not found!!").append(e).toString());}
			// The MMS channel has its own credentials. MmsSmilClient copies these, together with
			// the MMS port and the shared SERVER_IP, when its class is first loaded.
			try{ PASSWORD_MMS=pro.getString("PASSWORD_MMS");}		catch(Exception e){logger.info(new StringBuffer("The API's property PASSWORD_MMS was not found!!").append(e).toString());}
			// MmsSmilClient parses this string with Integer.parseInt, so a non-numeric entry such
			// as "78a1" is stored here without complaint but throws there. A value of zero or less
			// is replaced by 7891 there.
			try{ MMS_SERVER_PORT=pro.getString("MMS_SERVER_PORT");}		catch(Exception e){logger.info(new StringBuffer("The API's property MMS_SERVER_PORT was not found!!").append(e).toString());}
			try{ MMS_INTERSERVICEID=pro.getString("MMS_INTERSERVICEID");}		catch(Exception e){logger.info(new StringBuffer("The API's property MMS_INTERSERVICEID was not found!!").append(e).toString());}
			try{ MAX_APPENDIX=pro.getString("MAX_APPENDIX");}		catch(Exception e){logger.info(new StringBuffer("The API's property MAX_APPENDIX was not found!!").append(e).toString());}
			try{ MAX_SIZE=pro.getString("MAX_SIZE");}		catch(Exception e){logger.info(new StringBuffer("The API's property MAX_SIZE was not found!!").append(e).toString());}
			// wap_push
			try{ USERNAME_WAPPUSH=pro.getString("USERNAME_WAPPUSH");}		catch(Exception e){logger.info(new StringBuffer("The API's property USERNAME_WAPPUSH was not found!!").append(e).toString());}
			try{ PASSWORD_WAPPUSH=pro.getString("PASSWORD_WAPPUSH");}		catch(Exception e){logger.info(new StringBuffer("The API's property PASSWORD_WAPPUSH was not found!!").append(e).toString());}
			// The WAP push port is read the same way as the other ports and defaults to "7892"
			// when its key is absent.
			try{ WapPush_SERVER_PORT=pro.getString("WapPush_SERVER_PORT");}		catch(Exception e){logger.info(new StringBuffer("The API's property  WapPush_SERVER_PORT was not found!!").append(e).toString());}
			try{ WapPush_INTERSERVICEID=pro.getString("WapPush_INTERSERVICEID");}		catch(Exception e){logger.info(new StringBuffer("The API's property WapPush_INTERSERVICEID was not found!!").append(e).toString());}

			//长短信
			try{ longSms_Len = pro.getString("longSms_Len");} catch(Exception e){logger.info(new StringBuffer("The API's property longSms_Len was not found!!").append(e).toString());}


			//相关参数
			try{ default_poolNum = pro.getString("default_poolNum");}		catch(Exception e){logger.info(new StringBuffer("The API's property default_poolNum was not found!!").append(e).toString());}
			// Like every other setting, this one is stored as text. Its default of "100" applies
			// only when the key is absent.
			try{ fluxNum = pro.getString("fluxNum");}		catch(Exception e){logger.info(new StringBuffer("The API's property fluxNum was not found!!").append(e).toString());}
			try{ default_submitSleep = pro.getString("default_submitSleep");}		catch(Exception e){logger.info(new StringBuffer("The API's property default_submitSleepwas not found!!").append(e).toString());}
			try{ resend_Count = pro.getString("resend_Count");}		catch(Exception e){logger.info(new StringBuffer("The API's property resend_Count was not found!!").append(e).toString());}
			try{ default_reConn= pro.getString("default_reConn");}		catch(Exception e){logger.info(new StringBuffer("The API's property default_reConn was not found!!").append(e).toString());}
			// The field's own doc allows "0" or "1", but any string from the file is stored
			// without checking.
			try{ useSubmitResp= pro.getString("useSubmitResp");}		catch(Exception e){logger.info(new StringBuffer("The API's property useSubmitResp was not found!!").append(e).toString());}
			try{ overtime= pro.getString("overtime");}		catch(Exception e){logger.info(new StringBuffer("The API's property overtime was not found!!").append(e).toString());}
			try{ startCheckMsg= pro.getString("startCheckMsg");}		catch(Exception e){logger.info(new StringBuffer("The API's property startCheckMsg was not found!!").append(e).toString());}
			// A missing key keeps "140", and a missing connLongSmsSleep on the next line keeps
			// "180".
			try{ normalSmsLen= pro.getString("normalSmsLen");}		catch(Exception e){logger.info(new StringBuffer("The API's property normalSmsLen was not found!!").append(e).toString());}
			try{ connLongSmsSleep = pro.getString("connLongSmsSleep");}		catch(Exception e){logger.info(new StringBuffer("The API's property connLongSmsSleep was not found!!").append(e).toString());}


		}catch(Exception e1){
			// Runs only when the bundle itself could not be loaded. Nothing is rethrown, so
			// construction always completes and the class can still hand out an instance that
			// holds only defaults.
			logger.info(new StringBuffer("The API's property was not found!!").append(e1).toString());
		}

	}
	/**
	 * The getters return the stored strings as they are, and the setters store whatever they are
	 * given, including null, with no format check.
	 */
	public String getACTIVETEST_INTERVAL() {
		return ACTIVETEST_INTERVAL;
	}
	/**
	 * Because callers share one instance through getInstance, a set call changes the value that
	 * every later reader of this object sees.
	 */
	public void setACTIVETEST_INTERVAL(String activetest_interval) {
		ACTIVETEST_INTERVAL = activetest_interval;
	}

	public String getDefault_poolNum() {
		return default_poolNum;
	}
	public void setDefault_poolNum(String default_poolNum) {
		this.default_poolNum = default_poolNum;
	}
	public String getDefault_reConn() {
		return default_reConn;
	}
	public void setDefault_reConn(String default_reConn) {
		this.default_reConn = default_reConn;
	}
	public String getDefault_submitSleep() {
		return default_submitSleep;
	}
	public void setDefault_submitSleep(String default_submitSleep) {
		this.default_submitSleep = default_submitSleep;
	}
	public String getFluxNum() {
		return fluxNum;
	}
	public void setFluxNum(String fluxNum) {
		this.fluxNum = fluxNum;
	}
	public String getINTERSERVICEID() {
		return INTERSERVICEID;
	}
	public void setINTERSERVICEID(String interserviceid) {
		INTERSERVICEID = interserviceid;
	}
	public String getLongSms_Len() {
		return longSms_Len;
	}
	public void setLongSms_Len(String longSms_Len) {
		this.longSms_Len = longSms_Len;
	}
	public String getMAX_APPENDIX() {
		return MAX_APPENDIX;
	}
	public void setMAX_APPENDIX(String max_appendix) {
		MAX_APPENDIX = max_appendix;
	}
	public String getMAX_SIZE() {
		return MAX_SIZE;
	}
	public void setMAX_SIZE(String max_size) {
		MAX_SIZE = max_size;
	}
	public String getMMS_INTERSERVICEID() {
		return MMS_INTERSERVICEID;
	}
	public void setMMS_INTERSERVICEID(String mms_interserviceid) {
		MMS_INTERSERVICEID = mms_interserviceid;
	}
	public String getMMS_SERVER_PORT() {
		return MMS_SERVER_PORT;
	}
	public void setMMS_SERVER_PORT(String mms_server_port) {
		MMS_SERVER_PORT = mms_server_port;
	}
	public String getOvertime() {
		return overtime;
	}
	public void setOvertime(String overTime) {
		this.overtime = overTime;
	}
	public String getPASSWORD() {
		return PASSWORD;
	}
	public void setPASSWORD(String password) {
		PASSWORD = password;
	}
	public String getPASSWORD_MMS() {
		return PASSWORD_MMS;
	}
	public void setPASSWORD_MMS(String password_mms) {
		PASSWORD_MMS = password_mms;
	}
	public String getPASSWORD_WAPPUSH() {
		return PASSWORD_WAPPUSH;
	}
	public void setPASSWORD_WAPPUSH(String password_wappush) {
		PASSWORD_WAPPUSH = password_wappush;
	}
	public String getResend_Count() {
		return resend_Count;
	}
	public void setResend_Count(String resend_Count) {
		this.resend_Count = resend_Count;
	}
	/**
	 * This host is shared by all channels. When the key is missing it stays as the empty string.
	 */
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
	public String getStartCheckMsg() {
		return startCheckMsg;
	}
	public void setStartCheckMsg(String startCheckMsg) {
		this.startCheckMsg = startCheckMsg;
	}
	public String getUSERNAME() {
		return USERNAME;
	}
	public void setUSERNAME(String username) {
		USERNAME = username;
	}
	public String getUSERNAME_MMS() {
		return USERNAME_MMS;
	}
	public void setUSERNAME_MMS(String username_mms) {
		USERNAME_MMS = username_mms;
	}
	public String getUSERNAME_WAPPUSH() {
		return USERNAME_WAPPUSH;
	}
	public void setUSERNAME_WAPPUSH(String username_wappush) {
		USERNAME_WAPPUSH = username_wappush;
	}
	public String getUseSubmitResp() {
		return useSubmitResp;
	}
	public void setUseSubmitResp(String useSubmitResp) {
		this.useSubmitResp = useSubmitResp;
	}
	public String getWapPush_INTERSERVICEID() {
		return WapPush_INTERSERVICEID;
	}
	public void setWapPush_INTERSERVICEID(String wapPush_INTERSERVICEID) {
		WapPush_INTERSERVICEID = wapPush_INTERSERVICEID;
	}
	public String getWapPush_SERVER_PORT() {
		return WapPush_SERVER_PORT;
	}
	public void setWapPush_SERVER_PORT(String wapPush_SERVER_PORT) {
		WapPush_SERVER_PORT = wapPush_SERVER_PORT;
	}
	public String getConnLongSmsSleep() {
		return connLongSmsSleep;
	}
	public void setConnLongSmsSleep(String connLongSmsSleep) {
		this.connLongSmsSleep = connLongSmsSleep;
	}
	public String getNormalSmsLen() {
		return normalSmsLen;
	}
	public void setNormalSmsLen(String normalSmsLen) {
		this.normalSmsLen = normalSmsLen;
	}



	/**单实例模式-针对同一实例处理的客户端*/
	private static Config config = new Config();
	/**单实例化模式获得当前对象本身*/
	public static Config getInstance(){
		// The static config field is initialized after the static logger because static
		// initializers run in textual order, so the logger is already set when the constructor
		// logs. Moving config above logger would make those logging calls fail on a null logger.
		return config;
	}

}
