/*
 * Shows the signed-in user's income summary and routes taps to the screens for each income kind.
 * onCreate runs initView first, which finds the views, hooks each IncomeItem row to mHandler with
 * its message code, sums "instant income" from local DAO data and paints the cached values held in
 * SystemSetting.CURRENT_USER. When a network is available, getIncomServer then asks the server for
 * fresh figures, and showInfo writes them into CURRENT_USER, the views and UserDAO. Every launch
 * goes through StartNewActiviy, which passes on the last server message. A RESULT_OK return
 * re-runs initView and the server fetch.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.AppInfoDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.IncomeItem;
import com.dorranix.widget.TitleBarOld;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityIncome extends Activity implements View.OnClickListener {

	private static final String TAG = ActivityIncome.class.getName();
	TitleBarOld title;

	/**
	 * Set to the matching MSG_INCOME_* code just before each child screen is launched, whether
	 * from mHandler or onClick.
	 */
	private int current_show; //当前选中的title
	private int current_do=0; //当前执行的项目

	private IncomeItem flipIncomeItem;
	private IncomeItem otherIncomeItem;
	private IncomeItem shareIncomeItem;
	private IncomeItem downloadIncomeItem;
	private IncomeItem umbrellaIncomeItem; 
	
	private TextView incomeView;
	private TextView immeIncomeView;

	private ImageView incomeImageView;
	private String incomeString;
	
	/**
	 * Running total built by InitImmeIncome; it is reset to 0 on each call, so repeated initView
	 * runs do not add up.
	 */
	private int imme_income_value=0; //即时收益
	
	/**
	 * Message codes that initView registers with each IncomeItem through setMainHandler and that
	 * mHandler switches on; GET and IMMEDIATELY are also reached from onClick.
	 */
	public static final int MSG_INCOME_GET = 0;
    public static final int MSG_INCOME_DONWLOAD = 1;
    public static final int MSG_INCOME_SHARE = 2;
    public static final int MSG_INCOME_FLIP = 3;
    public static final int MSG_INCOME_UMBRELLA = 4;
    public static final int MSG_INCOME_OTHER = 5;
    public static final int MSG_INCOME_IMMEDIATELY = 6;

	/**
	 * Request code for the withdrawal screen; the other targets use the literal codes 11 to 16.
	 */
	public static final int DO_LOGIN = 10;

	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {  
         @SuppressLint("NewApi")
		@Override  
         public void handleMessage(Message msg) {  
             Log.d("msg", msg.what+ "");  
             // Each case records the section and opens its screen for a result; UMBRELLA opens
             // only while SystemSetting.loginStatus is true, otherwise the tap does nothing.
             switch (msg.what) {  
             case MSG_INCOME_GET:
            	 //提现
            	 current_show=MSG_INCOME_GET;
            	 StartNewActiviy(ActivityIncomeWithdrawal.class,DO_LOGIN);
                 break;
             case MSG_INCOME_DONWLOAD:
            	 current_show=MSG_INCOME_DONWLOAD;
            	 StartNewActiviy(ActivityDownloadHome.class,11);
                 break;
             case MSG_INCOME_SHARE:
            	 current_show=MSG_INCOME_SHARE;
            	 StartNewActiviy(ActivityShareHome.class,12);
                 break;
             case MSG_INCOME_FLIP:
            	 current_show=MSG_INCOME_FLIP;
            	 StartNewActiviy(ActivityFlipHome.class,13);
                 break;
             case MSG_INCOME_UMBRELLA:
            	 if(SystemSetting.loginStatus){
	            	 current_show=MSG_INCOME_UMBRELLA;
	            	 StartNewActiviy(ActivityUmbrellaIncomeHome.class,14);
            	 }
                 break;
             case MSG_INCOME_OTHER:
            	 current_show=MSG_INCOME_OTHER;
            	 StartNewActiviy(ActivityOtherHome.class,15);
                 break;
             case MSG_INCOME_IMMEDIATELY:
            	 current_show=MSG_INCOME_IMMEDIATELY;
            	 StartNewActiviy(ActivityImmeHome.class,16);
                 break;
             default:
            	 break;
             }  
         }  
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before getIncomServer and getScreen, since both touch incomeView and
		// the income rows.
		setContentView(R.layout.activity_home_income);
		title = (TitleBarOld) findViewById(R.id.layout_titlebar);
		title.showTitle("我的糖块");
		initView();
		// With no network, the screen keeps the cached values that initView already painted.
		if(SystemInfo.isNetworkConnected(this)){
			getIncomServer();
			
			if(SystemInfo.isWifiConnected(this)){
				// The shared updateshow flag lets the Umeng update check run at most once while it
				// stays true, and only on Wi-Fi.
				if (!SystemSetting.updateshow) {
					UmengUpdateAgent.update(this);
					SystemSetting.updateshow = true;
				}
			}
		}
		
		showClientLog();

		getScreen();
		MobclickAgent.onPageStart("inmobiStart");
	}

	/*
	 * 取得手机屏幕的像素
	 */
	@SuppressLint("NewApi")
	private void getScreen(){
		DisplayMetrics dm = new DisplayMetrics();  
		dm = getApplicationContext().getResources().getDisplayMetrics();  
		int screenWidth = dm.widthPixels;  
		int screenHeight = dm.heightPixels;  
		float scale = dm.density;
		// density is truncated to int, so for example 2.0 and 2.75 both give 2 and get the -6 px
		// bottom margin, while 1.5 (→1) and 3.0 (→3) keep the layout's margin.
		if((int)scale==2){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) incomeView.getLayoutParams();
            lp.setMargins(0, 0, 0, -6);
            incomeView.setLayoutParams(lp);
		}
	}
	
	private void initView() {
		// Any exception here, such as a failed view cast, is only logged, and every later step is
		// skipped, including the instant-income sum and the cached-value display.
		try {
			incomeView = (TextView) findViewById(R.id.income_main);

			downloadIncomeItem = (IncomeItem) findViewById(R.id.income_download);
			downloadIncomeItem.setLeftImage(R.drawable.ico_income_download);
			downloadIncomeItem.setLeftText("今天下载收获");
			downloadIncomeItem.setRightText("0");
			downloadIncomeItem.setMainHandler(mHandler, MSG_INCOME_DONWLOAD);

			shareIncomeItem = (IncomeItem) findViewById(R.id.income_share);
			shareIncomeItem.setLeftImage(R.drawable.ico_income_share);
			shareIncomeItem.setLeftText("今天分享收获");
			shareIncomeItem.setRightText("0");
			shareIncomeItem.setMainHandler(mHandler, MSG_INCOME_SHARE);

			flipIncomeItem = (IncomeItem) findViewById(R.id.income_flip);
			flipIncomeItem.setLeftImage(R.drawable.ico_income_flip);
			flipIncomeItem.setLeftText("今天解锁收获");
			flipIncomeItem.setRightText("0");
			flipIncomeItem.setMainHandler(mHandler, MSG_INCOME_FLIP);

			umbrellaIncomeItem = (IncomeItem) findViewById(R.id.income_umbrella);
			umbrellaIncomeItem.setLeftImage(R.drawable.ico_income_umbrella);
			umbrellaIncomeItem.setLeftText("今天糖堆收获");
			umbrellaIncomeItem.setRightText("0");
			umbrellaIncomeItem.setMainHandler(mHandler, MSG_INCOME_UMBRELLA);

			otherIncomeItem = (IncomeItem) findViewById(R.id.income_other);
			otherIncomeItem.setLeftImage(R.drawable.ico_income_other);
			otherIncomeItem.setLeftText("今天额外收获");
			otherIncomeItem.setRightText("0");
			otherIncomeItem.setMainHandler(mHandler, MSG_INCOME_OTHER);
			
			//即时收益
			immeIncomeView=(TextView) findViewById(R.id.item_imme_income);
			// The instant row and both withdrawal views are handled in onClick rather than through
			// mHandler.
			findViewById(R.id.income_imme).setOnClickListener(this);
			
			findViewById(R.id.income_withdrawabls_text).setOnClickListener(this);
			findViewById(R.id.income_withdrawabls_img).setOnClickListener(this);

			InitImmeIncome();
			
			// 显示当前进度
			getIncomClient();
		} catch (Exception ex) {
			Log.v(TAG, ex.toString());
		}
	}

	/*
	 * 即时收益
	 * 1. 已安装未打开
	 * 2. 当天有安装但未加载的
	 */
	@SuppressWarnings("unused")
	private void InitImmeIncome(){
		// Two sources feed the sum: installed apps whose ids are not in the open list add their
		// download income, and signup entries whose income date is not today add their signup
		// income. Example: install [a,b], open [b] and signups {a, c}, both dated another day.
		// Then a adds its download income and is recorded in newOpenList, the signup loop skips a,
		// and c adds its signup income. Ids with no advert in AdvertDAO add nothing.
		imme_income_value=0;
		
		AppInfoDAO appOpen=new AppInfoDAO(ActivityIncome.this);
        
        ConfigDAO config=new ConfigDAO(ActivityIncome.this);
       
        List<String> openList=config.getOpenList("openstring");
      
        List<String> install=config.getListValue("installstring");
        
        List<String> newOpenList=new ArrayList<String>();
        
        AdvertDAO aDAO=new AdvertDAO(getApplicationContext());
        
        Map<String,AppSignup> signuplist=appOpen.getSignupList();
        
        Advert advert=null; 
        
        String itemid="";
        
        //已安装未打开
        for(int i=0;i<install.size();i++){
        	itemid=install.get(i);
        	if(!openList.contains(itemid)){
        		advert=aDAO.getAdvertById(itemid);
        		if(advert!=null){
        			imme_income_value+=advert.getAdvert_download_income();
        			// newOpenList holds the ids already counted above, so the signup loop cannot
        			// count the same app twice.
        			newOpenList.add(itemid);
        		}
        	}
        }
        
		Log.i(TAG, "signuplist:" + signuplist.size());
		
		//当天有安装但未加载的
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String today = sdf.format(new Date());
	    
	    Iterator<Map.Entry<String,AppSignup>> iter = signuplist.entrySet().iterator();
	    
	    while (iter.hasNext()) {
	    	
	    	Map.Entry<String,AppSignup> entry = iter.next();
	    	
	    	itemid=entry.getKey();
	    	
	    	advert=aDAO.getAdvertById(itemid);
	    	
	    	if(advert!=null){
        		Log.i(TAG,advert.getAdvert_name()+"|"+entry.getValue().getIncome_date()+"|"+today);
        	}

	    	//一个应用只可以发生一次即时收益
	    	if(!entry.getValue().getIncome_date().equals(today)&&!newOpenList.contains(itemid)){
	    		if(advert!=null){
	    			imme_income_value+=advert.getAdvert_signup_income();
	    		}
	    	}
		}
		
	    Log.i(TAG,imme_income_value+"");
	    
	    immeIncomeView.setText(imme_income_value+"");
	}
	
	//打开新页面并等待返回结果
	private void StartNewActiviy(@SuppressWarnings("rawtypes") Class newclass,int returntype) {
		Intent intent = new Intent();
		// An explicit component targets the given class. returntype comes back as requestCode in
		// onActivityResult, which ignores it and checks only resultCode.
		intent.setComponent(new ComponentName(this, newclass));
		// Carries the raw "message" JSON from the last successful server reply; it is null until
		// showInfo has succeeded.
		intent.putExtra(
				"incomeString",
				incomeString);
		
		startActivityForResult(intent,returntype);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void getIncomServer(){ 
		//获得信息更新时间
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		//获取信息
		AsyncSocketClient client = new AsyncSocketClient();
	
		// The first element selects the "comapi" endpoint; the second is the JSON request, which
		// carries the user id and today's date formatted as yyyy-MM-dd.
		String[] params = {"comapi",""};
		
		// 获取所有收入信息
		params[1]="{'t':3001,'c':[{'userid':'"+SystemSetting.USERID+"', 'date':'"+df.format(new Date())+"'}]}";
		
		//执行
		client.execute(params);
		
		// Both callbacks call into this activity; onSuccess relies on initView having already set
		// the views that showInfo writes to.
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			// 连接错误
			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
				 return;
			}
			//连接成功
			@Override
			public void onSuccess(int code, String result){
				try {
					JSONObject jsonObj = new JSONObject(result);
					showInfo(jsonObj);
					//结束
					SystemSetting.haschanged=false;
					SystemSetting.lastgetInfoTime=System.currentTimeMillis();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showErrorRusult(int code){
	}
	
	//设置收益
	private void showInfo(JSONObject jsonObj) {
		try {
			// Any status other than 0 leaves CURRENT_USER, the views and the stored record
			// unchanged.
			int st = jsonObj.getInt("status"); // 0表示成功 其他表示失败
			if (st == 0) {
				JSONObject message = jsonObj.getJSONObject("message");
				Log.v(TAG, message.toString());
				// Saved for StartNewActiviy to pass to child screens as "incomeString".
				incomeString = message.toString();

				String currentIncomeStr =  message.getJSONObject("totalincome").getString("current_income");
				// Only current_income is given a default for an empty string. An empty value in
				// any other field makes Integer.parseInt throw NumberFormatException, which the
				// catch below handles by skipping the remaining fields.
				if(currentIncomeStr.equals("")){
					currentIncomeStr="0";
				}
				// Totals are written to CURRENT_USER one field at a time. If a parse fails
				// partway, the fields already set stay changed, but the later views are not
				// updated and saveUserIncome is not called.
				SystemSetting.CURRENT_USER.setUserIncomeCurrent(Integer.parseInt(currentIncomeStr));
				SystemSetting.CURRENT_USER.setUserIncomeTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("all_income"))); 
				SystemSetting.CURRENT_USER.setUserIncomeGet(Integer.parseInt(
						message.getJSONObject("totalincome").getString("withdraw_income")));
				SystemSetting.CURRENT_USER.setUserIncomeDownloadTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("download_income")));
				SystemSetting.CURRENT_USER.setUserIncomeFlipTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("flip_income"))); 
				SystemSetting.CURRENT_USER.setUserIncomeOtherTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("ohter_income"))); 
				SystemSetting.CURRENT_USER.setUserIncomeShareTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("share_income"))); 
				SystemSetting.CURRENT_USER.setUserIncomeUmbrellaTotal(Integer.parseInt(
						message.getJSONObject("totalincome").getString("umbrella_income")));
				
				// The main figure shows the raw string, so an empty value shows "0" through the
				// default above.
				incomeView.setText(currentIncomeStr);
				
				//今日细节
				String filpIncome = message.getJSONObject("todayincome").getString("flip");
				// Each today figure updates both the shared user object and its row, so a later
				// getIncomClient shows the same numbers.
				SystemSetting.CURRENT_USER.setUserIncomeFlip(Integer.parseInt(filpIncome));
				flipIncomeItem.setRightText(filpIncome);
				
				String ohter_income = message.getJSONObject("todayincome").getString("other");
				SystemSetting.CURRENT_USER.setUserIncomeOther(Integer.parseInt(ohter_income));
				otherIncomeItem.setRightText(ohter_income);
				
				String share_income = message.getJSONObject("todayincome").getString("share");
				SystemSetting.CURRENT_USER.setUserIncomeShare(Integer.parseInt(share_income));
				shareIncomeItem.setRightText(share_income);
				
				String download_income = message.getJSONObject("todayincome").getString("install");
				SystemSetting.CURRENT_USER.setUserIncomeDownload(Integer.parseInt(download_income));
				downloadIncomeItem.setRightText(download_income);
				
				String umbrella_income = message.getJSONObject("todayincome").getString("umbrella");
				SystemSetting.CURRENT_USER.setUserIncomeUmbrella(Integer.parseInt(umbrella_income));
				umbrellaIncomeItem.setRightText(umbrella_income);

				UserDAO user = new UserDAO(this);
				// The record is saved only after every field parsed, so the stored income always
				// comes from one complete reply.
				user.saveUserIncome(SystemSetting.CURRENT_USER);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	// 获取Income
	private void getIncomClient(){ 
		// Fills the views from the in-memory CURRENT_USER so the screen shows figures before, or
		// without, a server reply.
		incomeView.setText(SystemSetting.CURRENT_USER.getUserIncomeCurrent()+"");
		
		flipIncomeItem.setRightText(SystemSetting.CURRENT_USER.getUserIncomeFlip()+"");
		
		otherIncomeItem.setRightText(SystemSetting.CURRENT_USER.getUserIncomeOther()+"");
		
		shareIncomeItem.setRightText(SystemSetting.CURRENT_USER.getUserIncomeShare()+"");
		
		downloadIncomeItem.setRightText(SystemSetting.CURRENT_USER.getUserIncomeDownload()+"");
		
		umbrellaIncomeItem.setRightText(SystemSetting.CURRENT_USER.getUserIncomeUmbrella()+"");
	}

	@Override
	public void onClick(View v) {
		 // The text and image withdrawal views share one case, so a tap on either launches the
		 // withdrawal screen.
		 switch(v.getId()){
		 	case R.id.income_withdrawabls_text:
		 	case R.id.income_withdrawabls_img:
		 		current_show=MSG_INCOME_GET;
		 		StartNewActiviy(ActivityIncomeWithdrawal.class,DO_LOGIN);
		 		break;
		 	case R.id.income_imme:
		 		current_show=MSG_INCOME_IMMEDIATELY;
            	StartNewActiviy(ActivityImmeHome.class,16);
		 		
		 		break;
		 
		 }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Info", "INCOME");
		// -1 is Activity.RESULT_OK. Any child returning OK makes this screen rebuild its rows,
		// recompute instant income and fetch fresh figures from the server.
		if(-1==resultCode){
			initView();
			getIncomServer();
		}
	}

	public void showClientLog(){
	}
	
	/*
	 * 日志上传
	 */
	private void log_upload(String log){
		//获取信息
		String[] params = {"comm","userAction",log};
	    
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			// 连接错误
			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
				 return;
			}
			//连接成功
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onSuccess(int code, String result){
				try {
					JSONObject jsonObj = new JSONObject(result);
					
					int st = jsonObj.getInt("status");
					
					// Only a status of 0 records the upload day; on a failure or a non-zero status
					// the stored date stays as it was.
					if (st == 0) {
						//更新上传日期
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
						String today=sdf.format(new Date()); 
						// Stores today's yyyy-MM-dd string under "upload_log_date" in the private
						// "qiketangconfig" preferences; apply() writes it in the background.
						getApplicationContext().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE).edit().putString("upload_log_date", today).apply();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
