/*
 * An Android screen that shows one advert passed in through the launching intent. It loads the
 * advert's web page, lists its task rules, and fetches the remaining daily budget from the server.
 * It also opens a share popup for five social platforms. A share that the social SDK reports as
 * successful sends an income request to the server; when that request succeeds, the screen records
 * the income locally and broadcasts the change. The social SDK must be registered in initView
 * before any share starts, and sign-in results come back through onActivityResult.
 */
package com.dorranix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.FileInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.util.dmSecret;
import com.dorranix.widget.AdvertTopTitleItem;
import com.dorranix.widget.CustomButton;
import com.dorranix.widget.CustomProgressBar;
import com.dorranix.widget.DownloadAdvert;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles clicks itself only for the share row; every other control uses its own anonymous
 * listener.
 */
public class ActivityAdvertUrlLock extends Activity implements View.OnClickListener {


	private final static String TAG = ActivityAdvertUrlLock.class.getName();
	private boolean DBG = true;
	Advert advert;
	FileInfo fileInfo = null;


	/**
	 * Set only when an advert arrived, and cleared in onDestroy only if it still points to this
	 * instance, so a newer screen's reference is not wiped by an older one closing.
	 */
	public static ActivityAdvertUrlLock instance = null;

	/**
	 * One controller shared by initSocialSDK (platform setup), the share item handler (content and
	 * sending) and onActivityResult (sign-in callbacks).
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");


	CustomProgressBar donwloadProgressbar;
	WebView advertweb;
	DownloadAdvert downlaodadvert;
	AdvertTopTitleItem advertTop;
	CustomButton sharebutton;
	CustomButton downloadbutton;
	LinearLayout llRuleList;
	LinearLayout llShare;
	TextView tvYusuan;
	TextView tvShareIncome;
	TitleBar tbTitle;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert_url_detail);
		advert = (Advert)getIntent().getSerializableExtra("advert");

		// Without an advert nothing is initialised and no listener is attached, so the screen
		// stays an empty layout.
		if (advert != null) {
			LoggerDAO.InsertLog(this, advert.getAdvert_id(),3,1);
			instance = this;
			initView();
		}
	}

	private void initView() {
		llRuleList = (LinearLayout) findViewById(R.id.llRuleList);
		llShare = (LinearLayout) findViewById(R.id.llShare);
		llShare.setOnClickListener(this);
		tvYusuan = (TextView) findViewById(R.id.tvYusuan);
		tvShareIncome = (TextView) findViewById(R.id.tvShareIncome);
		vwBlackScreen = findViewById(R.id.vwBlackScreen);
		// The label shows the sum of the two incomes; for example, 3 for sharing plus 2 for clicks
		// shows 5.
		int shareIncome = advert.getAdvert_share_income()+advert.getAdvert_share_click_income();
		tvShareIncome.setText("分享可得"+(shareIncome)+"块糖");
		// mShareList is a comma-separated list of advert ids; if this advert's id is among them,
		// the income label is replaced by the "continue sharing" text.
		String[] strShare = new ConfigDAO(getApplicationContext()).getValue("mShareList").split(",");
		for (int i = 0; i< strShare.length; i++) {
			if (strShare[i].equals(advert.getAdvert_id())) {
				tvShareIncome.setText("继续分享");
			}
		}
		

		tbTitle = (TitleBar)findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null,
				 "7块糖", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				finish();
			}
			@Override
			public void onRightButtonClick() {
			}
		});
		
		
		advertweb = (WebView)findViewById(R.id.webAdvert);
		// JavaScript and DOM storage are enabled so the advert page's scripts can run, but scripts
		// may not open new windows on their own.
		advertweb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		advertweb.getSettings().setJavaScriptEnabled(true);	
		advertweb.getSettings().setAppCacheEnabled(true);
		advertweb.getSettings().setDomStorageEnabled(true);
		advertweb.getSettings().setDefaultTextEncodingName("gb2312");  
		advertweb. setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate fails; the toast is the
				// only sign of it.
				handler.cancel();
				Toast.makeText(getApplicationContext(), "接收证书", Toast.LENGTH_LONG).show();

			}
		});
		advertweb.setWebChromeClient(new WebChromeClient());
		advertweb.loadUrl(advert.getAdvert_weburl());

		llRuleList.removeAllViews();
		// The specification is split on a literal pipe, which the regex needs escaped; "a|b"
		// becomes the rows "1、a" and "2、b". Only rows before the last get a 12dp bottom gap.
		String[] special = advert.getAdvert_download_task_specification().split("\\|");
		for (int i=0; i<special.length; i++) {
			TextView tv = new TextView(ActivityAdvertUrlLock.this);
			tv.setTextColor(Color.rgb(120, 120, 120));
			tv.setText((i+1)+"、"+special[i]);
			tv.setTextSize(14);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT); 
			if (i<special.length-1) {
				lp.setMargins(0, 0, 0, SystemInfo.dip2px(getApplicationContext(), 12));
			}
			tv.setLayoutParams(lp);
			llRuleList.addView(tv);
		}

		initSocialSDK();
		getAdvertDetail();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llShare:
			showShare();
			break;
		}
	}

	/**
	 * Asks the server (request type 1001) for this advert's figures. On status 0 it shows the
	 * daily budget minus the amount used, floored at 0: a budget of 100 with 120 used shows 0. A
	 * zero result also switches the income label to the free-share text. Parse errors are only
	 * printed, so the labels keep their earlier text.
	 */
	private void getAdvertDetail() {
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		// The request body is built by string concatenation as single-quoted JSON, with the advert
		// id inserted as is.
		params[1] = "{'t':1001,'c':[{'adid':'"+advert.getAdvert_id()+"'}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Throwable arg1) {

				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					if (status == 0) {
						JSONObject jsObj1 = json.getJSONObject("message").getJSONArray("advert").getJSONObject(0);
						int yusuanused = Integer.parseInt(jsObj1.getString("adYusuanDailyUsed"));
						int yusuan = Integer.parseInt(jsObj1.getString("adYusuanDaily"));
						int yusuan1  = yusuan - yusuanused;
						if (yusuan1<0) {
							yusuan1 =0;
						}
						tvYusuan.setText("剩余："+yusuan1+"块糖");
						if (yusuan1 <= 0) {
							tvShareIncome.setText("无偿分享");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}


	/**
	 * QQ and QZone are registered with the same key pair. WeChat is registered twice with the
	 * WeChat keys, the second handler flagged for the moments feed. Sina sign-in is set on the
	 * controller config, and the SDK's own toasts are turned off.
	 */
	private void initSocialSDK() {
		String appID = SystemSetting.QQKEY;
		String appSecret = SystemSetting.QQAPPSECRET;
		// 添加QQ支持
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(this, appID,
				appSecret);
		qqHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(this, appID,
				appSecret);
		qzoneHandler.addToSocialSDK();

		// 添加微信平台
		appID = SystemSetting.WXKEY;
		appSecret = SystemSetting.WXAPPSECRET;
		UMWXHandler wxHandler = new UMWXHandler(this, appID, appSecret);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appID, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		mController.getConfig().setSsoHandler(
				new SinaSsoHandler());
		mController.getConfig().setSinaCallbackUrl(
				"http://sns.whalecloud.com");

		mController.getConfig().closeToast();
	}
	/**
	 * Receives the result of every share started from the popup: 200 means success, and 40000
	 * means the user cancelled. Any other code produces no feedback.
	 */
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(ActivityAdvertUrlLock.this, "分享成功", Toast.LENGTH_SHORT)
				.show();
				// With showtype at its initial 0, each successful share asks the server to credit
				// the share income.
				if (showtype == 0){
					// addincomevalue and addtype are fields because the reply handler in addIncome
					// reads them when the server answers.
					addincomevalue = advert.getAdvert_share_income() ;
					addIncome("6",""+advert.getAdvert_share_income());
					addtype = 6;
					LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 9,1);
				}
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(),
						"用户取消分享", Toast.LENGTH_SHORT)
				.show();
			}
		}
	};

	/**
	 * Dimming overlay, made visible while the share popup is open and hidden again by the popup's
	 * dismiss listener.
	 */
	View vwBlackScreen;
	private void showShare() {
		vwBlackScreen.setVisibility(View.VISIBLE);

		View view = getLayoutInflater().inflate(R.layout.popu_share_window,
				null);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, SystemInfo.dip2px(
						getApplicationContext(), 180));
		view.setLayoutParams(layoutparam);
		GridView list = (GridView) view.findViewById(R.id.gvShareList);
		// The platform list is rebuilt on each opening; its order must match the switch cases
		// below (0 WeChat, 1 moments, 2 QQ, 3 QZone, 4 Sina).
		loadSharelist();
		SimpleAdapter adpater = new SimpleAdapter(
				ActivityAdvertUrlLock.this, shareList,
				R.layout.item_share_popu, new String[] { "logo", "text" },
				new int[] { R.id.share_logo, R.id.share_text });
		list.setAdapter(adpater);
		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180));
		popupWindow.setFocusable(true);
		// Allowing outside touches together with the background drawable lets a tap outside the
		// popup dismiss it, which in turn hides the overlay.
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(llShare, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});

		view.findViewById(R.id.btcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				// The share link carries the user id and advert id joined by "&". The string is
				// encrypted, URL-encoded and passed as the p query parameter.
				String param = SystemSetting.USERID+"&"+advert.getAdvert_id();
				if (SystemSetting.loginStatus) {
					param = SystemSetting.USERID+"&"+advert.getAdvert_id();
				} 
				String encrypt = dmSecret.encrypt(param);
				String encrypt_param = URLEncoder.encode(encrypt);
				String url = SystemSetting.ADVERT_SHARE_URL+"?p="+encrypt_param; 

				// Uses only the logo's file name after the last slash, so ".../img/a1.png" becomes
				// "a1.png" under the image base URL. A name without a slash is used whole, because
				// lastIndexOf gives -1 and substring(0) keeps the full string.
				String localFileName = advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/")+1);
				UMImage image = new UMImage(getApplicationContext(),SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);
				String title = advert.getAdvert_name();
				String content =  advert.getAdvert_tuijian();

				// The click is logged with type 10 whichever platform was picked, before the share
				// result is known.
				LoggerDAO.InsertLog(getApplication(), advert.getAdvert_id(), 10,1);
				switch (position) {
				case 0:
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
					weixinContent.setShareImage(image);
					mController.setShareMedia(weixinContent);
					mController.directShare(ActivityAdvertUrlLock.this,
							platform, mShareListener);
					break;
				case 1:
					SHARE_MEDIA platform1 = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);
					circleMedia.setTitle(title);
					circleMedia.setShareImage(image);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(ActivityAdvertUrlLock.this,
							platform1, mShareListener);
					break;
				case 2:
					SHARE_MEDIA platform2 = SHARE_MEDIA.QQ;
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(image);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(ActivityAdvertUrlLock.this,
							platform2, mShareListener);
					break;
				case 3:
					SHARE_MEDIA platform3 = SHARE_MEDIA.QZONE;
					QZoneShareContent qzone = new QZoneShareContent();
					qzone.setShareContent(content);
					qzone.setTitle(title);
					qzone.setShareImage(image);
					qzone.setTargetUrl(url);
					mController.setShareMedia(qzone);
					mController.directShare(ActivityAdvertUrlLock.this,
							platform3, mShareListener);
					break;
				case 4:
					SHARE_MEDIA platform4 = SHARE_MEDIA.SINA;
					SinaShareContent sinaShareContent = new SinaShareContent();
					// The Sina content puts the title, the text and the link together in the
					// message body, not only in the target URL.
					sinaShareContent.setShareContent(title+" "+content+"  "+url);
					sinaShareContent.setTargetUrl(url);
					sinaShareContent.setShareImage(image);
					mController.setShareMedia(sinaShareContent);
					mController.directShare(ActivityAdvertUrlLock.this,
							platform4, mShareListener);
					break;
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		Log.v(TAG, "|"+(ssoHandler != null));
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			Log.v(TAG, resultCode+"|"+data);
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	PopupWindow popupWindow;
	private List<Map<String,Object>> shareList;

	/**
	 * Each map holds a drawable id under "logo" and a label under "text", matching the from-keys
	 * given to the SimpleAdapter.
	 */
	private void loadSharelist(){
		shareList = new ArrayList<Map<String,Object>>();

		Map<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("logo", R.drawable.bg_button_wechat);
		hashmap.put("text", "微信好友");
		shareList.add(hashmap);
		Map<String, Object> hashmap1 = new HashMap<String, Object>();
		hashmap1.put("logo", R.drawable.bg_button_fc);
		hashmap1.put("text", "朋友圈");
		shareList.add(hashmap1);

		Map<String, Object> hashmap2 = new HashMap<String, Object>();
		hashmap2.put("logo", R.drawable.bg_button_qq);
		hashmap2.put("text", "QQ好友");
		shareList.add(hashmap2);

		Map<String, Object> hashmap3 = new HashMap<String, Object>();
		hashmap3.put("logo", R.drawable.bg_button_qzone);
		hashmap3.put("text", "QQ空间");
		shareList.add(hashmap3);

		Map<String, Object> hashmap4 = new HashMap<String, Object>();
		hashmap4.put("logo", R.drawable.bg_button_weibo);
		hashmap4.put("text", "新浪微博");
		shareList.add(hashmap4);
	}


	/**
	 * Income type of the pending request; 6 marks a share credit and makes the reply handler save
	 * it locally.
	 */
	private int addtype = 0;
	private int addincomevalue = 0;
	private int showtype = 0;
	/**
	 * Sends request type 3011 with user, device, advert id and income. Type and income are
	 * inserted without quotes, so they arrive as JSON numbers. On status 0, a "succeed" message
	 * sets the global changed flag. Independently of that message, addtype 6 saves addincomevalue
	 * as user income type 3 and broadcasts SHARE_INFO_CHANGED with the advert id.
	 */
	private void addIncome(final String incometype,final String incomevalue){
		AsyncSocketClient client = new AsyncSocketClient();
		String[] params = { "comapi", "" };
		params[1] = "{'t':3011,'c':[{'userid':"
				+"'"+SystemSetting.USERID+"'"
				+", 'type':"+incometype+""
				+", 'income':"+incomevalue
				+", 'keyword':'"+advert.getAdvert_id()+"'"
				+", 'devid':'"+SystemSetting.IMID+"'"
				+", 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Throwable arg1) {

				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();

			}
			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					if (status == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {
							SystemSetting.haschanged = true;
						}
						if (addtype == 6 )

						{
							UserDAO uDao = new UserDAO(ActivityAdvertUrlLock.this);
							// The local save uses addincomevalue, not the string sent in the
							// request, though both come from the same share income.
							uDao.saveUserIncome(3, addincomevalue, SystemSetting.CURRENT_USER);

							// Receivers of this broadcast get the shared advert's id under the key
							// "shareid".
							Intent intent = new Intent("SHARE_INFO_CHANGED");
							intent.putExtra("shareid", advert.getAdvert_id());
							sendBroadcast(intent);

						}	
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

}
