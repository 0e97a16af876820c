/*
 * Shows one advert passed in the launching Intent: its web page loads in a WebView, its task rules
 * are listed, and a share popup offers five targets that send a link through the social SDK.
 * onCreate reads the advert and logs the visit, initView builds the screen and registers the share
 * handlers, and getAdvertDetail asks the server (request type 1001) for the remaining daily
 * amount. A share that reports code 200 reaches mShareListener, which, while showtype is 0, calls
 * addIncome to post a type 3011 request; that request's success handler saves income locally and
 * broadcasts SHARE_INFO_CHANGED. The back key and the title bar's left button both finish with
 * RESULT_OK and the same ACTION extra.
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
import android.view.KeyEvent;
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
 * Implements View.OnClickListener only to receive taps on llShare, which opens the share popup.
 */
public class ActivityAdvertUrlDetail extends Activity implements View.OnClickListener{
	private static final String TAG = ActivityAdvertUrlDetail.class.getName();
	private boolean DBG = true;
	TitleBar tbTitle;
	WebView advertweb;
	Advert advert;
	LinearLayout llRuleList;
	FileInfo fileInfo = null;
	DownloadAdvert downlaodadvert;
	CustomProgressBar donwloadProgressbar;
	CustomButton downloadbutton;
	CustomButton sharebutton;
	/**
	 * Created when the field is initialised, so it is ready before onCreate; initSocialSDK
	 * configures it, the share grid sends content through it, and onActivityResult reads its SSO
	 * handlers.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	AdvertTopTitleItem advertTop;
	
	//add income type
	private int addtype = 0;
	/**
	 * Set in mShareListener just before addIncome runs, and read later in addIncome's success
	 * handler as the amount saved through UserDAO.
	 */
	private int addincomevalue = 0;
	
	//showtype: 0 means sharing earns income
	private int showtype = 0;
	
	LinearLayout llShare;
	PopupWindow popupWindow;
	View vwBlackScreen;
	TextView tvYusuan, tvShareIncome;
	/**
	 * Rebuilt on every showShare call; the order of its entries must match the positions handled
	 * in the grid's item click switch.
	 */
	private List<Map<String, Object>> shareList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advert_url_detail);
		// When the extra is missing, no views are bound and no request is sent, so only the key
		// handling and activity result code still run.
		advert = (Advert) getIntent().getSerializableExtra("advert");
		if (advert != null) {
			LoggerDAO.InsertLog(this, advert.getAdvert_id(), 3, 2);
			initView();
			getAdvertDetail();
		}
	}
	
	private void initView() {
		llRuleList = (LinearLayout) findViewById(R.id.llRuleList);

		llShare = (LinearLayout) findViewById(R.id.llShare);
		llShare.setOnClickListener(this);
		tvYusuan = (TextView) findViewById(R.id.tvYusuan);
		tvShareIncome = (TextView) findViewById(R.id.tvShareIncome);
		vwBlackScreen = (View) findViewById(R.id.vwBlackScreen);
		// The label shows the sum of both income values; for example share income 5 and click
		// income 2 give "分享可得7块糖".
		int shareIncome = advert.getAdvert_share_income() + advert.getAdvert_share_click_income();
		tvShareIncome.setText("分享可得" + shareIncome + "块糖");
		
		// An advert id already held in SystemSetting.mShareList replaces the income label. The
		// detail response can later overwrite it again when the remaining amount is zero.
		if(SystemSetting.mShareList != null && SystemSetting.mShareList.contains(advert.getAdvert_id())){
			tvShareIncome.setText("继续分享");
		}
		
		tbTitle = (TitleBar)findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "7块糖", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				// Sends the same result as the back key in onKeyDown, so the caller sees one
				// outcome whichever way the screen is left.
				Intent intent = new Intent();
				intent.putExtra("ACTION", "ACTION_ADVERT_DETAIL");	
				ActivityAdvertUrlDetail.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		advertweb = (WebView)findViewById(R.id.webAdvert);
		advertweb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);// 设置弹窗
		advertweb.getSettings().setJavaScriptEnabled(true);
		advertweb.getSettings().setAppCacheEnabled(true);
		advertweb.getSettings().setDomStorageEnabled(true);
		advertweb.getSettings().setDefaultTextEncodingName("gb2312");
		// Returning false from shouldOverrideUrlLoading keeps every navigation inside this WebView
		// instead of handing it to another app.
		advertweb.setWebViewClient(new WebViewClient() {  
	           @Override  
	           public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            return false;  
	           }  
	           @Override
	           public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)   
	                {   
	                   // Cancelling the handler stops the load on any certificate error; the toast
	                   // is the only sign to the user.
	                   handler.cancel();
	                   Toast.makeText(ActivityAdvertUrlDetail.this.getApplicationContext(), "接收证书", Toast.LENGTH_LONG).show();
	                }  
	         });  
		advertweb.setWebChromeClient(new WebChromeClient());
		advertweb.loadUrl(advert.getAdvert_weburl());
		
		llRuleList.removeAllViews();
		// The rule text is split on a literal pipe, and the pipe is escaped because split takes a
		// regex. "a|b|c" gives three lines "1、a", "2、b" and "3、c", while "a|b|" gives two because
		// split drops trailing empty pieces.
		String[] special = advert.getAdvert_download_task_specification().split("\\|");
		for (int i=0; i<special.length; i++) {
			TextView tv = new TextView(this);
			tv.setTextColor(Color.rgb(120, 120, 120));
			tv.setText((i + 1) + "、" + special[i]);
			tv.setTextSize(14.0f);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Only items before the last get the 12dp bottom margin, so there is no extra gap
			// under the list.
			if (i < special.length-1) {
				lp.setMargins(0, 0, 0, SystemInfo.dip2px(getApplicationContext(), 12));
			}
			tv.setLayoutParams(lp);
			llRuleList.addView(tv);
		}
		
		// Must run before any share is attempted, because directShare needs the platform handlers
		// registered here.
		initSocialSDK();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.llShare:
			showShare();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true so the back and volume cases count as handled; the volume keys are
		// swallowed and do not change the volume while this screen is shown.
		boolean ret = true;
		int key = event.getKeyCode();
		switch(key) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.putExtra("ACTION", "ACTION_ADVERT_DETAIL");	
			ActivityAdvertUrlDetail.this.setResult(Activity.RESULT_OK, intent);
			finish();
			break;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
			
		default:
			// Any other key falls through to the default Activity handling, and its result is
			// returned unchanged.
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}
	
	private void getAdvertDetail() {
		AsyncSocketClient client=new AsyncSocketClient();
		String [] params={"comapi", ""};
		// Builds the request body as single-quoted JSON text; for advert id 17 it becomes
		// {'t':1001,'c':[{'adid':'17'}]}.
		params[1] = "{'t':1001,'c':[{'adid':'" + advert.getAdvert_id() + "'}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler()
		{

			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);//获得Json对象
					if(json.getInt("status") == 0){
						// Expects the reply shape message.advert[0]; only the first advert in the
						// array is read.
						JSONObject adJson = json.getJSONObject("message").getJSONArray("advert").getJSONObject(0);
						int adYusuanDailyUsed = Integer.parseInt(adJson.getString("adYusuanDailyUsed"));
						int adYusuanDaily = Integer.parseInt(adJson.getString("adYusuanDaily")) ;
						// Remaining amount is adYusuanDaily minus adYusuanDailyUsed, clamped at
						// zero; 100 and 30 show "剩余：70块糖", while 100 and 120 give -20, which
						// becomes 0 and also switches the share label to "无偿分享".
						int currentYusuan =  adYusuanDaily - adYusuanDailyUsed;
						if(currentYusuan < 0){
							currentYusuan = 0;
						}
						tvYusuan.setText("剩余：" + currentYusuan + "块糖");
						if(currentYusuan <= 0){
							tvShareIncome.setText("无偿分享");
						}
					}
				} catch (Exception e) {
					// Any parse error, missing key or non-numeric string ends up here, leaving the
					// labels as initView set them.
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Registers share handlers with the SDK. The two UMWXHandler instances use the same keys and
	 * differ only in setToCircle(true), which backs the SHARE_MEDIA.WEIXIN_CIRCLE target. The SINA
	 * target is set on mController's config instead of through addToSocialSDK.
	 */
	private void initSocialSDK()
	{
		// 添加QQ分享
		UMQQSsoHandler qqHandler = new UMQQSsoHandler(ActivityAdvertUrlDetail.this, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qqHandler.addToSocialSDK();
		
		// 添加QQ空间分享
		QZoneSsoHandler qzoneHandler = new QZoneSsoHandler(ActivityAdvertUrlDetail.this, SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qzoneHandler.addToSocialSDK();
		
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(ActivityAdvertUrlDetail.this, SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();
		
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(ActivityAdvertUrlDetail.this,SystemSetting.WXKEY,SystemSetting.WXAPPSECRET);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.getConfig().setSinaCallbackUrl("http://sns.whalecloud.com");
		// Turns off the SDK's own toasts, so the only share feedback comes from mShareListener.
		mController.getConfig().closeToast();
	}
	

	
	/**
	 * Each call inflates a new popup view and PopupWindow and shows the dim overlay vwBlackScreen;
	 * the dismiss listener hides that overlay again.
	 */
	private void showShare(){
		vwBlackScreen.setVisibility(View.VISIBLE);
		View view = this.getLayoutInflater().inflate(R.layout.popu_share_window, null);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SystemInfo.dip2px(getApplicationContext(), 180));
		view.setLayoutParams(layoutparam);
		GridView list = (GridView)view.findViewById(R.id.gvShareList);
		// Must run before the adapter is built, because SimpleAdapter reads shareList when it is
		// created.
		loadSharelist();
		SimpleAdapter adpater = new SimpleAdapter(this, shareList, R.layout.item_share_popu,  
	              new String[] {"logo", "text"}, new int[] { R.id.share_logo, R.id.share_text });
		list.setAdapter(adpater);
		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(SystemInfo.dip2px(getApplicationContext(), 180));
		popupWindow.setFocusable(true);
		// A background drawable combined with outside touch lets a tap outside the popup dismiss
		// it, and that dismissal still reaches the dismiss listener below.
		popupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(llShare, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
		// Registered for every way the popup closes (cancel button, grid item, outside tap or back
		// key), so the overlay is never left visible.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
			}
		});
		
		view.findViewById(R.id.btcancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){
				// Closes the popup first; the share itself is then started by directShare in the
				// switch below.
				popupWindow.dismiss();
				// The link parameter is USERID and advert id joined by "&", for example "42&17",
				// before it is passed through dmSecret.encrypt.
				String param = SystemSetting.USERID + "&" + advert.getAdvert_id();
				if(SystemSetting.loginStatus){
					param = SystemSetting.USERID + "&" + advert.getAdvert_id();
				}
				String encrypt = dmSecret.encrypt(param);
				// URL-encodes the result of dmSecret.encrypt so that it can sit in the query
				// string after "?p=".
				String encrypt_param = URLEncoder.encode(encrypt);
				String url = SystemSetting.ADVERT_SHARE_URL + "?p=" + encrypt_param;
				// Keeps only the file name after the last slash of the logo path, so
				// ".../img/a.png" gives "a.png"; with no slash, lastIndexOf returns -1 and the
				// whole string is kept.
				String localFileName = advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/") + 1);
				UMImage image = new UMImage(ActivityAdvertUrlDetail.this.getApplicationContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL + localFileName);
				String title = advert.getAdvert_name();
				String content = advert.getAdvert_tuijian();
				LoggerDAO.InsertLog(ActivityAdvertUrlDetail.this.getApplication(), advert.getAdvert_id(), 10, 2);
				// Positions 0 to 4 follow the order of loadSharelist; each case fills the matching
				// content class with the same title, text, image and link before directShare.
				switch (position) {
				
				case 0://微信
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
			        weixinContent.setShareImage(image);
					mController.setShareMedia(weixinContent);
					mController.directShare(ActivityAdvertUrlDetail.this, platform, mShareListener);
					break;

				case 1://朋友圈
					platform = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);//设置分享内容
					circleMedia.setTitle(title);
					circleMedia.setShareImage(image);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(ActivityAdvertUrlDetail.this, platform, mShareListener);
					break;

				case 2://QQ
					platform = SHARE_MEDIA.QQ;
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(image);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(ActivityAdvertUrlDetail.this, platform, mShareListener);
					break;

				case 3://QQ空间
					platform = SHARE_MEDIA.QZONE;
					QZoneShareContent qzone = new QZoneShareContent();
					qzone.setShareContent(content);
					qzone.setTitle(title);
					qzone.setShareImage(image);
					qzone.setTargetUrl(url);
					mController.setShareMedia(qzone);
					mController.directShare(ActivityAdvertUrlDetail.this, platform, mShareListener);
					break;
					
				case 4://新浪
					platform = SHARE_MEDIA.SINA;
					SinaShareContent sinaShareContent = new SinaShareContent();
					// For SINA the title, text and link are joined into one string with spaces,
					// and no separate title is set.
					sinaShareContent.setShareContent(title + " " + content + "  " + url);
					sinaShareContent.setTargetUrl(url);
					sinaShareContent.setShareImage(image);
					mController.setShareMedia(sinaShareContent);
					mController.directShare(ActivityAdvertUrlDetail.this, platform, mShareListener);
					break;
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 将SSO授权结果交给对应的handler
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		Log.v(TAG, "|" + (ssoHandler != null));
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			Log.v(TAG, resultCode + "|" + data);
		}
	}
	
	/**
	 * 分享回调接口
	 * */
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
		}

		// Status 200 counts as success; 40000 shows a cancel toast; any other code shows nothing.
		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(ActivityAdvertUrlDetail.this, "分享成功", Toast.LENGTH_SHORT).show();
				if(showtype == 0){
					// The field is set before addIncome, because addIncome's async success handler
					// saves this field, not its incomevalue argument.
					addincomevalue = advert.getAdvert_share_income();
					addIncome("6", advert.getAdvert_share_income() + "");
					addtype = 6;
					//分享的添加统计数据
					LoggerDAO.InsertLog(ActivityAdvertUrlDetail.this.getApplication(), advert.getAdvert_id(), 9, 2);
				}
			} else if (stCode == 40000) {
				Toast.makeText(ActivityAdvertUrlDetail.this.getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(ActivityAdvertUrlDetail.this.getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Builds five entries with "logo" and "text" keys, which the adapter binds to share_logo and
	 * share_text; their order sets the grid positions used in showShare.
	 */
	private void loadSharelist(){
		shareList = new ArrayList<Map<String, Object>>();

			Map<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("logo", R.drawable.bg_button_wechat);
			hashmap.put("text", "微信好友");
			this.shareList.add(hashmap);
			
			Map<String, Object> hashmap1 = new HashMap<String, Object>();
			hashmap1.put("logo", R.drawable.bg_button_fc);
			hashmap1.put("text", "朋友圈");
			this.shareList.add(hashmap1);
			
			Map<String, Object> hashmap2 = new HashMap<String, Object>();
			hashmap2.put("logo", R.drawable.bg_button_qq);
			hashmap2.put("text", "QQ好友");
			this.shareList.add(hashmap2);
			
			Map<String, Object> hashmap3 = new HashMap<String, Object>();
			hashmap3.put("logo", R.drawable.bg_button_qzone);
			hashmap3.put("text", "QQ空间");
			this.shareList.add(hashmap3);
			
			Map<String, Object> hashmap4 = new HashMap<String, Object>();
			hashmap4.put("logo", R.drawable.bg_button_weibo);
			hashmap4.put("text", "新浪微博");
			this.shareList.add(hashmap4);
	}
	
	/**
	 * Posts an income request (type 3011) for the current user and this advert; incometype and
	 * incomevalue are inserted without quotes, so they must be numeric text.
	 */
	private void addIncome(String incometype, String incomevalue){
		AsyncSocketClient client=new AsyncSocketClient();
		String [] params={"comapi", ""};
		// For user 42, type "6", income "5" and advert 17, the body reads
		// {'t':3011,'c':[{'userid':'42', 'type':6, 'income':5, 'keyword':'17', 'devid':...,
		// 'infrom':2}]}.
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID + "', 'type':" + incometype + 
				", 'income':" + incomevalue + ", 'keyword':'" + advert.getAdvert_id() + "', 'devid':'" + SystemSetting.IMID + "', 'infrom':2}]}";
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler()
		{
			@Override
			public void onFailure(int code, Throwable arg0) {
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int code, String result) {
				try {
					JSONObject json = new JSONObject(result);//获得Json对象
					if(json.getInt("status") == 0){
						String message = json.getString("message");
						Log.v("Message", message);
						// SystemSetting.haschanged is set only when the message is exactly
						// "succeed"; the local save and the broadcast below run for any reply with
						// status 0.
						if(message.equals("succeed")){
							SystemSetting.haschanged = true;
						}
						
						//存储业绩
						UserDAO uDao = new UserDAO(ActivityAdvertUrlDetail.this);
						// Saves addincomevalue with type 3 for SystemSetting.CURRENT_USER, so the
						// value must be set before this handler runs.
						uDao.saveUserIncome(3, addincomevalue, SystemSetting.CURRENT_USER);
						// Broadcasts SHARE_INFO_CHANGED with the advert id as "shareid" so
						// receivers elsewhere in the app can refresh.
						Intent intent = new Intent("SHARE_INFO_CHANGED");
						intent.putExtra("shareid", advert.getAdvert_id());
						ActivityAdvertUrlDetail.this.sendBroadcast(intent);
					}				
				} catch (Exception e) {
					// Parse errors and failures in the local save or broadcast only print a stack
					// trace, and the user sees no message.
					e.printStackTrace();
				}
			}
		});
	}
}
