/*
 * Keeps a local advert table and signup records in step with the server, uploads daily usage logs
 * and posts notifications for new user messages, all from a sticky background service.
 * onStartCommand loads the device ID and user ID from ConfigDAO into static fields, then starts
 * two polling threads once. AdvertThread checks the server's last-modified time on Wi-Fi every ten
 * minutes and uploads logs at most every twelve hours. MessageThread polls every thirty minutes
 * for the newest message of a logged-in user. Advert refreshes all go through getAdvertList, where
 * beginUpdate and the isUpdate flag let only one refresh run at a time; each successful refresh
 * ends with an ACTION_RELOAD_ADVERT broadcast.
 */
package com.dorranix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.util.AdvertImageCache;
import com.dorranix.util.ComApiServer;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AdUpdateService extends Service {
	public final static String TAG="AdUpdateService";
	private boolean DBG=true;
	/**
	 * Server last-modified time, in milliseconds, seen at the last refresh; it starts at 0, so the
	 * first check always refreshes.
	 */
	private long lastupdateTime=0l;
	/**
	 * Wall-clock time of the last refresh started by getLastModify, used for the 24-hour forced
	 * refresh.
	 */
	private long lastAdvertupdateTime=0l;
	/*上次上传日志时间*/
	private long lastuploadLog=0l;
	/*用于标记是否正在下载，防止应用重复下载*/
	volatile boolean isUpdate=false;
	/*用于标记是否正在上传*/
	boolean isupload=false;
	/**
	 * Each thread is created once, in onStartCommand, only while its field is null, so repeated
	 * start commands do not add more threads.
	 */
	AdvertThread advertThread;
	MessageThread Msgthread;
	/*ACTIONS*/
	public final static String ACTION_UPDATE_IMME="ACTION_UPDATE_IMMEDIATELY";
	public final static String ACTION_READ_MSG="ACTION_READ_MESSAGE";
	public final static String ACTION_LOCK_INIT="ACTION_LOCK_INIT";
	/*IMID:用户唯一ID*/
	public static String IMID="";
	/*登录用户ID*/
	public static String USERID="";
	
	public static String TASKID="";
	
	ScheduledExecutorService executor;
	
	/**
	 * Used both as the notification ID and as the PendingIntent request code, and incremented
	 * after each post, so new messages do not replace earlier ones.
	 */
	private int messageNotificationID=1000;
	/**
	 * Template whose icon, ticker, defaults and flags are copied into every message notification;
	 * it is replaced by each built notification.
	 */
	private Notification messageNotification=null;
	private NotificationManager messageNotificatioManager=null;
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; callers drive the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(DBG){Log.d(TAG,"-->onCreate()");}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DBG){Log.d(TAG,"-->onStartCommand()");}
		ConfigDAO config=new ConfigDAO(AdUpdateService.this);
		// IMID is read from config only while it is empty, so a value set by an update intent is
		// kept across later starts.
		if(IMID.equals("")){
			IMID=config.getValue("imei_id");
		}
		// 用户登录后，同步登录的用户ID，否则此时登录用户ID为空
		USERID=config.getValue("user_id");
		if(USERID.equals("")){
			USERID=IMID;
		}
		if(advertThread==null){
			advertThread=new AdvertThread();
			advertThread.start();
		}
		// The template and manager are set up before MessageThread starts because getServerMessage
		// reads them.
		if(Msgthread==null){
			this.messageNotification=new Notification();
			this.messageNotification.icon=R.drawable.icon_log_noti;
			this.messageNotification.tickerText="7块糖新消息";
			this.messageNotification.defaults = Notification.DEFAULT_SOUND;
			this.messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;  
			this.messageNotificatioManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Msgthread=new MessageThread();
			Msgthread.start();
		}
		// An immediate-update intent overrides both IDs with its "imeiid" extra. The refresh runs
		// on its own thread because onStartCommand runs on the main thread, which must not block
		// on network calls.
		if(intent!=null && ACTION_UPDATE_IMME.equals(intent.getAction())){
			IMID=intent.getStringExtra("imeiid");
			Log.i(TAG, IMID+"|"+isUpdate);
			USERID=IMID;
			if(SystemInfo.isNetworkConnected(AdUpdateService.this)){
				Log.i(TAG, "IMID1:"+IMID);
				// 启动一个线程处理
				new Thread(){
					public void run() {
						// This check only skips an obvious duplicate; beginUpdate inside
						// getAdvertList is the guard that actually holds.
						if(!isUpdate){
							getAdvertList();
						}
					};
				}.start();
				
			}
		}
		
		// The return value comes from the base Service implementation and decides whether the
		// system recreates the service after killing it.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(DBG){Log.d(TAG,"-->onDestroy()");}
		// Each loop reads its flag only at the top of an iteration, so MessageThread stops only
		// after its current 30-minute sleep.
		Msgthread.isRunning=false;
		advertThread.isRunning=false;
		startService(new Intent(this,AdUpdateService.class));
	}
	/**
	 * 获取服务器资源最后修改时间，如果大于客户端缓存文件的最后修改时间，说明已经有更新的内容
	 */
	private void getLastModify(){
		Log.v(TAG, "check Update");
		String[] param=new String[2];
		param[0]="comapi";
		param[1]="{'t':1007" +",'c':[]}";
		String result=ComApiServer.getInfo(param[1], param);
		try {
			JSONObject json=new JSONObject(result);
			// The message is a "yyyy-MM-dd HH:mm:ss" timestamp parsed in the device's default time
			// zone.
			if(json.getInt("status")==0){
				String dateTime=json.getString("message");
				Calendar c= Calendar.getInstance();
				SimpleDateFormat sdf=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",Locale.CHINA);
				c.setTime(sdf.parse(dateTime));
				long current = c.getTimeInMillis();
				Log.v("TIME",current+"|"+lastupdateTime+"|"+lastAdvertupdateTime);
				// A refresh runs when the server time is newer than the last one seen. Otherwise
				// it runs only when more than 86,400,000 ms (24 h) have passed since the last
				// refresh, e.g. a refresh at hour 0 and a check at hour 25 forces one.
				if(current>lastupdateTime){
					if(!isUpdate){
						getAdvertList();
						lastAdvertupdateTime=System.currentTimeMillis();
						lastupdateTime=current;
					}
				}else{
					if(System.currentTimeMillis()-lastAdvertupdateTime>(24*60*60*1000)){
						if(!isUpdate){
							getAdvertList();
							lastAdvertupdateTime=System.currentTimeMillis();
							lastupdateTime=current;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取广告列表
	 */
	private void getAdvertList(){
		
		// Without a device ID the advert request cannot be keyed. This return comes before
		// beginUpdate, so isUpdate never has to be cleared here.
		if(IMID.equals("")){
			ConfigDAO config=new ConfigDAO(getApplicationContext());
			IMID=config.getValue("imei_id");
			if(IMID.equals("")){
				return;
			}
		}
		if(!beginUpdate()){
			return;
		}
		
		// Runs first because it stores the signup records that getSignupList reads below to fill
		// each advert's source.
		getDownloadAdvertListServer();
		
		String[] param=new String[2];
		param[0]="comapi";
		param[1]="";
		param[1]="{'t':1003,'c':[{'keyid':'" + IMID +"', 'pages':0}]}";
		String result=ComApiServer.getInfo(param[1], param);
		Long timelong=System.currentTimeMillis();
		try {
			JSONObject json=new JSONObject(result);
			if(json.getInt("status")==0){
				AppInfoDAO appInofDao=new AppInfoDAO(getApplicationContext());
				Map<String, AppSignup> signuplist=appInofDao.getSignupList();
				
				JSONObject message=json.getJSONObject("message");
				JSONArray adlist=message.getJSONArray("adlist");
				List<String> adidList=new ArrayList<String>();
				List<Advert> serverAdvert=new ArrayList<Advert>();
				int i;
				for(i=0;i<adlist.length();i++){
					JSONObject jsonAd=adlist.getJSONObject(i);
					Advert ad=new Advert();
					String adlogo=jsonAd.getString("adLogo");
					// Keeps only the file name after the last '/', e.g. ".../img/a1.png" becomes
					// "a1.png". A value with no '/' stays whole, since lastIndexOf returns -1.
					adlogo=adlogo.substring(adlogo.lastIndexOf("/")+1);
					ad.setAdvert_id(jsonAd.getString("adId"));
					adidList.add(jsonAd.getString("adId"));
					ad.setAdvert_logo(adlogo);
					AdvertImageCache.loadImage(SystemSetting.SERVICE_ALIYUN_IMAGE_URL+adlogo);
					
					ad.setAdvert_name(jsonAd.getString("adTitle"));
					ad.setAdvert_weburl(jsonAd.getString("adUrl"));
					ad.setAdvert_packagename(jsonAd.getString("adPackname"));
					String imags=jsonAd.getString("adImages");
					// Screenshot images are preloaded on any network only for the first 15
					// adverts; the Wi-Fi pass below loads them for all. The comma list is stored
					// unchanged, since the loop edits only the split array.
					if(i<15){
						String[] imglist= imags.split(",");
						for(int n=0;n<imglist.length;n++){
							imglist[n]=imglist[n].substring(imglist[n].lastIndexOf("/")+1);
							AdvertImageCache.loadImage(SystemSetting.SERVICE_ALIYUN_IMAGE_URL+imglist[n]);
						}
					}
					ad.setAdvert_imagelist(imags);
					String adFscreen= jsonAd.getString("adFscreen");
					ad.setAdvert_cover_logo(adFscreen);
					ad.setAdvert_tuijian(jsonAd.getString("adSubtitle"));
					ad.setAdvert_introduction(jsonAd.getString("adDisc"));
					
				
					ad.setAdvert_income(Integer.parseInt(jsonAd.getString("adIncome")));
					ad.setAdvert_download_income(Integer.parseInt(jsonAd.getString("adInsIncome")));
					ad.setAdvert_share_income(Integer.parseInt(jsonAd.getString("adSIncome")));
					// Stores per-click income times the allowed click count, e.g. adSCIncome 5 and
					// adSCTimes 20 give 100.
					ad.setAdvert_share_click_income(Integer.parseInt(jsonAd.getString("adSCIncome"))*Integer.parseInt(jsonAd.getString("adSCTimes")));
					ad.setAdvert_type(Integer.parseInt(jsonAd.getString("adType")));
					Log.i(TAG,jsonAd.getString("adType"));
					
					ad.setAdvert_signup_count(Integer.parseInt(jsonAd.getString("adSignTimes")));
					ad.setAdvert_signup_income(Integer.parseInt(jsonAd.getString("adSignIncome")));
					ad.setAdvert_signup_taks_income(Integer.parseInt(jsonAd.getString("adSignIncomeUm")));
					ad.setAdver_task(0);
					ad.setAdvert_download_task_specification(jsonAd.getString("adLockRulls"));
					String adUmRulls=jsonAd.getString("adUmRulls");
					ad.setAdvert_candy_task_specification(adUmRulls);
					ad.setAdvert_using_time(Integer.parseInt(jsonAd.getString("adUsingTime")));
					ad.setAdvert_size(Float.parseFloat(jsonAd.getString("adPkgSize")));
					Log.i(TAG, "包名检查:"+ad.getAdvert_name()+"|"+ad.getAdvert_packagename());
					// An advert the user has signed up for takes that signup's source; any other
					// advert gets 0.
					AppSignup signup=signuplist.get(ad.getAdvert_id());
					if(signup!=null){
						ad.setFrom(signup.getSignfrom());
					}else{
						ad.setFrom(0);
					}
					serverAdvert.add(ad);
				}
				Log.i(TAG, "advertcount:"+serverAdvert.size());
				//更新广告表
				AdvertDAO aDao=new AdvertDAO(this);
				aDao.updateAdvert(serverAdvert, adidList);
				NotificationLockService();
				// On Wi-Fi every advert's logo is loaded again along with all its images, skipping
				// empty or "null" file names.
				if(SystemInfo.isWifiConnected(getApplicationContext())){
					//更新logo
					for(i=0;i<adlist.length();i++){
						JSONObject jsonAd=adlist.getJSONObject(i);
						String adlogo=jsonAd.getString("adLogo");
						adlogo=adlogo.substring(adlogo.lastIndexOf("/")+1);
						 
						AdvertImageCache.loadImage(SystemSetting.SERVICE_ALIYUN_IMAGE_URL+adlogo);
						String imags=jsonAd.getString("adImages");
						String[] imglist= imags.split(",");
						for(int n=0;n<imglist.length;n++){
							imglist[n]=imglist[n].substring(imglist[n].lastIndexOf("/")+1);
							if(imglist[n]!=null && !"".equals(imglist[n]) && !"null".equals(imglist[n]))
							AdvertImageCache.loadImage(SystemSetting.SERVICE_ALIYUN_IMAGE_URL+imglist[n]);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after success and after a JSONException, so the next refresh can start.
		isUpdate=false;
	}
	/**
	 * Synchronized so the check and the set happen as one step between the intent thread and
	 * AdvertThread.
	 */
	private synchronized boolean beginUpdate(){
		if(isUpdate){
			return false;
		}
		isUpdate=true;
		return true;
	}
	private void NotificationLockService(){
		Intent intent=new Intent("ACTION_RELOAD_ADVERT");
		sendBroadcast(intent);
	}
	/**
	 * 获取下载信息
	 */
	private List<String> getDownloadAdvertListServer(){
		
		String[] param=new String[2];
		param[0]="comapi";
		param[1]="";
		// Action entries of type "2" go to "openstring" as "id" + "L,", and type "1" go to
		// "installstring" as "id,". For example, id 12 of type 2 and id 34 of type 1 give "12L,"
		// and "34,".
		param[1]="{'t':3013,'c':[{'userid':'" + USERID + "','devid':'" + IMID + "','acttype':0}]}";
		Log.i(TAG, param[1]);
		String result=ComApiServer.getInfo(param[1], param);
		
		try {
			JSONObject json=new JSONObject(result);
			if(json.getInt("status")==0){
				JSONObject message=json.getJSONObject("message");
				JSONArray actlist=message.getJSONArray("actlist");
				StringBuffer installsb=new StringBuffer();
				StringBuffer downloadsb=new StringBuffer();
				
				List<String> openList=new ArrayList<String>();
				List<String> installList=new ArrayList<String>();
				for(int i=0;i<actlist.length();i++){
					JSONObject act=actlist.getJSONObject(i);
					if(act.getString("type").equals("2")){
						openList.add(act.getString("adid").trim());
						installsb.append(act.getString("adid")+"L,");
					}
					else if(act.getString("type").equals("1")){
						downloadsb.append(act.getString("adid").trim()+",");
						installList.add(act.getString("adid"));
					}
					
				}
				ConfigDAO config=new ConfigDAO(getApplicationContext());
				config.saveValue("openstring", installsb.toString());
				config.saveValue("installstring", downloadsb.toString());
				AppInfoDAO appOpen=new AppInfoDAO(getApplicationContext());
				
				// 保存报名列表
				List<String> fromList=new ArrayList<String>();
				JSONArray signlist=message.getJSONArray("signlist");
				List<Integer> timesList=new ArrayList<Integer>();
				List<String> timeList=new ArrayList<String>();
				List<String> sadList=new ArrayList<String>();
				//缩略url
				List<String> logoList=new ArrayList<String>();
				List<String> incomeList=new ArrayList<String>();
				List<String> incomeumList=new ArrayList<String>();
				List<String> nameList=new ArrayList<String>();
				List<String> packgerList=new ArrayList<String>();
				// Signup fields are collected into parallel lists, so index i in each list belongs
				// to the same signup; InsertSignups takes them in this order.
				for(int i=0;i<signlist.length();i++){
					JSONObject act=signlist.getJSONObject(i);
					String ad_id=act.getString("adid");
					sadList.add(ad_id);
					timesList.add(Integer.parseInt(act.getString("sigtimes")));
					
					timeList.add(act.getString("time"));
					
					fromList.add(act.getString("infrom"));
					
					logoList.add(act.getString("adlogo"));
					
					incomeList.add(act.getString("adsignincome"));
					incomeumList.add(act.getString("adsignincomeum"));
					
					nameList.add(act.getString("adname"));
					packgerList.add(act.getString("adpackname"));
				}
				appOpen.InsertSignups(sadList, timesList,timeList, fromList,logoList, incomeList, incomeumList, nameList,packgerList);
				
				// Returns the type "1" advert IDs on success, and null when the status is nonzero
				// or parsing fails.
				return installList;
			}				
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 上传日志
	 */
	private void log_upload(){
		LoggerDAO ldao=new LoggerDAO(this);
		SimpleDateFormat sdf=new SimpleDateFormat( "yyyy-MM-dd",Locale.CHINA);
		String today=sdf.format(new Date());
		// isupload stays true while the upload runs, so AdvertThread does not start another one.
		isupload=true;
		List<com.dorranix.pojo.Log> logList=ldao.getLogList(today);
		JSONArray array=new JSONArray();
		if(logList!=null){
			try {
				// An empty list skips the request; a null list still sends one with an empty
				// array.
				if(logList.size()<1){
					isupload=false;
					return;
				}
				for(com.dorranix.pojo.Log log :logList){
					JSONObject loginfo=new JSONObject();
					loginfo.put("adid", log.getAdid());
					loginfo.put("actime", log.getActime());
					loginfo.put("from", log.getFrom());
					loginfo.put("show", log.getShow());
					loginfo.put("left", log.getLeft());
					loginfo.put("showfull", log.getShowfull());
					loginfo.put("ldown", log.getLdown());
					loginfo.put("ldfull", log.getLdfull());
					loginfo.put("ldinstall", log.getLdinstall());
					loginfo.put("ldopen", log.getLdopen());
					loginfo.put("share", log.getShare());
					loginfo.put("signup", log.getSignup());
					array.put(loginfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String[] param=new String[2];
		param[0]="comapi";
		param[1]="";
		param[1]="{'t':4003,'c':"+array.toString() +"}"; 
		String result=ComApiServer.getInfo(param[1], param);
		try {
			JSONObject jobj=new JSONObject(result);
			if(jobj.getInt("status")==0){
				// Logs are cleared only after the server confirms with status 0, so a failed
				// upload keeps them for the next attempt.
				ldao.ClearLog();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		isupload=false;
	}
	/**
	 * 广告刷新线程
	 *
	 */
	class AdvertThread extends Thread{
		public boolean isRunning = true;
		@Override
		public void run() {
			while (isRunning) {
				if(SystemInfo.isNetworkConnected(AdUpdateService.this)){
					try {
						if(SystemInfo.isWifiConnected(AdUpdateService.this)){
							getLastModify();
						}
						// 43,200,000 ms is 12 hours. lastuploadLog starts at 0, so the first
						// connected pass uploads.
						if((System.currentTimeMillis()-lastuploadLog)>60*60*12*1000&&!isupload){
							log_upload();  
							lastuploadLog=System.currentTimeMillis();  
						}
						// Sleeps 600,000 ms (10 minutes), and only after a connected pass.
						Thread.sleep(600000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 消息线程
	 *
	 */
	class MessageThread extends Thread{
		public boolean isRunning = true;
		@Override
		public void run() {
			while(isRunning){
				try {
					// Sleeps first, so the first message check comes 1,800,000 ms (30 minutes)
					// after the thread starts.
					Thread.sleep(1000*60*30);
					ConfigDAO config=new ConfigDAO(getApplicationContext());
					String loginstatus=config.getValue("loginstatus");
					// Messages are fetched only when "loginstatus" parses as true.
					if(!loginstatus.equals("")&&Boolean.parseBoolean(loginstatus)){
						if(SystemInfo.isNetworkConnected(AdUpdateService.this)){
							getServerMessage();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		private void getServerMessage(){
			ConfigDAO config=new ConfigDAO(getApplicationContext());
			// This local shadows the static USERID and reads the logged-in user fresh on each
			// poll.
			String USERID=config.getValue("user_id");
			String[] param=new String[2];
			param[0]="comapi";
			param[1]="{'t':2010,'c':[{'userid':'" + USERID +"', 'status':8}]}";
			 
			String result=ComApiServer.getInfo(param[1], param);
			try {
				JSONObject json=new JSONObject(result);
				if(json.getInt("status")==0){
					JSONObject message=json.getJSONObject("message");
					JSONArray usermessage= message.getJSONArray("usermessage");
					if(usermessage.length()>0){
						// Only the first returned message is shown per poll.
						JSONObject msg=usermessage.getJSONObject(0);
						String title=msg.getString("title");
						String content=msg.getString("content");
						String msgfrom=msg.getString("msgfrom");
						if(msgfrom.equals("10000")){ // 兑换通知消息
							// Messages from "10000" carry "code|amount in cents|date". For
							// example, "0|1500|..." shows 15.0 with the month and day taken from
							// positions 5–7 and 8–10 of a yyyy-MM-dd date. Code "0" builds the
							// success text, "2" builds the failure text, and "1" keeps the
							// server's title and content.
							String[] strings = content.split("\\|");
							String withdr_icome = strings[1];
							String withdr_date = strings[2];
							float withdraw_income = Float.parseFloat(withdr_icome)/100;
							
							String month = withdr_date.substring(5, 7);
							String day = withdr_date.substring(8,10);
							if(content.substring(0, 1).equals("0")){
								content = "您在"+month+"月"+day+"日申请的 "+withdraw_income+"元提现成功。";
								title = "恭喜您！";
							}else if(content.substring(0, 1).equals("1")){
								
							}else if(content.substring(0, 1).equals("2")){
								content = "提现失败，糖块已返回至您的7块糖账号中。";
								title = "提现失败！";
							}
							
						}
						String id=msg.getString("id");
						Intent notificationIntent = new Intent(getApplicationContext(), ActivityMessageHome.class);
						notificationIntent.putExtra("msgid", id);
						PendingIntent contentItent = PendingIntent.getActivity(getApplicationContext(), messageNotificationID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						// The builder does not carry the template's flags, so they are saved here
						// and OR'ed back, which keeps auto-cancel.
						int flags = messageNotification.flags;
						messageNotification = new NotificationCompat.Builder(getApplicationContext())
								.setSmallIcon(messageNotification.icon).setTicker(messageNotification.tickerText)
								.setDefaults(messageNotification.defaults).setContentTitle(title)
								.setContentText(content).setContentIntent(contentItent).build();
						messageNotification.flags |= flags;
						messageNotificatioManager.notify(messageNotificationID, messageNotification);
						messageNotificationID++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
