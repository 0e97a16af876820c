/*
 * Shows a benefit-redemption result page: the web page named by the "url" extra loads into a
 * WebView, and a share button opens a bottom popup grid of five social platforms. onCreate reads
 * the extra first, then initView binds the views, sets up the title bar and registers the platform
 * handlers through initSocialSDK, so the handlers exist before any share tap. A tap on the share
 * button runs showShare, which rebuilds shareList through loadSharelist and maps the tapped grid
 * position to a platform-specific content object handed to the shared mController. Share results
 * come back to mShareListener, and the title bar's back button returns RESULT_OK with an ACTION
 * extra before closing the page.
 */
package com.dorranix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dorranix.layout.TitleBar;
import com.dorranix.layout.TitleBar.TitleBarListener;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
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
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 福利兑换成功页面
 *
 */
public class ActivityBenefitSuccess extends Activity implements TitleBarListener,OnClickListener{
	
	/**
	 * Marker written into current_do by the title bar back handler; onActivityResult compares
	 * against it to decide whether to finish.
	 */
	public final static int MSG_WITHDRAW_INCOME   = 6;	// 我的福利页面
	
	TitleBar tbTitle;
	/**
	 * Stays 0 until the back handler sets it to MSG_WITHDRAW_INCOME; it is read only in
	 * onActivityResult.
	 */
	private int current_do;
	/**
	 * Page address taken from the launching Intent's "url" extra and loaded as-is into the
	 * WebView.
	 */
	private String url;
	private Button income_public_share;
	
	/**
	 * Overlay shown while the share popup is open; the popup's dismiss listener hides it again.
	 */
	View vwBlackScreen;
	PopupWindow popupWindow;
	/**
	 * Rows backing the share grid, rebuilt by loadSharelist on each showShare; their order fixes
	 * the position-to-platform mapping in the item click handler.
	 */
	private List<Map<String, Object>> shareList; // 分享平台列表
	
	
	// 分享框
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share"); 
	private int showtype = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_benefit_success);
		
		// The extra is read before initView runs, because initView loads this URL.
		Intent intent = getIntent();
		this.url = intent.getStringExtra("url");
		
		initView();
	}

	
	private void initView() {
		
		this.vwBlackScreen = findViewById(R.id.vwBlackScreen);
		
		WebView wv_benefit = (WebView) findViewById(R.id.wv_benefit);
		wv_benefit.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		wv_benefit.loadUrl(url);
		
		income_public_share = (Button) findViewById(R.id.income_public_share);
		income_public_share.setOnClickListener(this);
		
		// 标题栏
		tbTitle = (TitleBar)findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow,  null, "甜果公益", 0, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(), 13), SystemInfo.dip2px(getApplicationContext(), 22));
		// This anonymous listener is the one registered with the title bar, which is why the
		// activity's own onLeftButtonClick and onRightButtonClick are empty.
		tbTitle.setTitleBarListener(new TitleBarListener() {
			@Override
			public void onLeftButtonClick() {
				// Reports RESULT_OK with ACTION set to ACTION_INCOME_CHANGE to the activity that
				// started this one for a result, then records current_do and finishes.
				Intent intent = new Intent();
				intent.putExtra("ACTION", "ACTION_INCOME_CHANGE");
				setResult(RESULT_OK, intent);
				current_do = MSG_WITHDRAW_INCOME;
				SystemSetting.CURRENT_USER.setUserIncomeCurrent(SystemSetting.CURRENT_USER.getUserIncomeCurrent());
				ActivityBenefitSuccess.this.finish();
			}
			@Override
			public void onRightButtonClick() {
			}
		});
		
		// Runs during creation so every platform handler is registered before the first share tap.
		initSocialSDK();
	}
	
	

	@Override
	public void onLeftButtonClick() {
		
	}

	@Override
	public void onRightButtonClick() {
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Only the share button is registered with this listener; any other id falls to default
		// and does nothing.
		switch (v.getId()) {
		
			case R.id.income_public_share: // 公益分享
				showShare(income_public_share);
				break;
			default:
				break;
		}
		
	}


	private void showShare(View v) {
		// Dims the page behind the popup; the dismiss listener below hides it again whether the
		// popup closes by cancel, an item tap or an outside touch.
		vwBlackScreen.setVisibility(View.VISIBLE);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.popu_share_window, null);
		// Fixed height of 180 raw pixels for the inflated content, while the popup itself is sized
		// to wrap content.
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 180);
		view.setLayoutParams(layoutparam);

		GridView list = (GridView) view.findViewById(R.id.gvShareList);
		// 加载要显示的内容
		loadSharelist();

		// 设置列表数据
		SimpleAdapter adpater = new SimpleAdapter(this, shareList,
				R.layout.item_share_popu, new String[] { "logo", "text" },
				new int[] { R.id.share_logo, R.id.share_text });
		// SimpleAdapter binds each row's "logo" resource id to share_logo and its "text" label to
		// share_text.
		list.setAdapter(adpater);

		// Each call builds a new popup and overwrites the field, so the cancel and item handlers
		// dismiss the most recent popup.
		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Focusable plus outside-touchable lets a tap outside or the back key close the popup; on
		// older Android versions an outside touch only dismisses when a background drawable is
		// set, as done below.
		popupWindow.setOutsideTouchable(true);

		// Dark grey at alpha 150 of 255, about 59 percent opaque.
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setFocusable(true);
		popupWindow.update();
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// Anchored to the bottom of the window, centred horizontally, with no offset.
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		popupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						vwBlackScreen.setVisibility(View.GONE);
					}
				});

		// 事件
		view.findViewById(R.id.btcancel).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		// 列表点击
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Closing the popup first also hides the overlay through the dismiss listener
				// before the share starts.
				popupWindow.dismiss();
				
				// Every platform shares the same link, text and title, and share_picture stays
				// null for all of them.
				String url = "http://share.example/app_share.html";
				String content = "甜果分享下载";
				String title = "分享";
				
				UMImage share_picture = null;
				
				// Positions follow the row order built in loadSharelist: 0 WeChat friends, 1
				// Moments, 2 QQ, 3 Qzone, 4 Weibo; reordering that list without this switch sends
				// shares to the wrong platform, and any other position matches no case.
				switch (position) {
				case 0: // 微信好友
				{
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;

					// 微信
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent(content);
					weixinContent.setTitle(title);
					weixinContent.setTargetUrl(url);
					weixinContent.setShareImage(share_picture);
					// setShareMedia must come before directShare, because mController is shared
					// and sends whichever content was set last.
					mController.setShareMedia(weixinContent);
					mController.directShare(ActivityBenefitSuccess.this, platform,
							mShareListener);
					break;
				}
				case 1: // 朋友圈
				{
					SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN_CIRCLE;
					CircleShareContent circleMedia = new CircleShareContent();
					circleMedia.setShareContent(content);
					circleMedia.setTitle(title);
					circleMedia.setShareImage(share_picture);
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.directShare(ActivityBenefitSuccess.this, platform,
							mShareListener);
					break;
				}
				case 2: // qq好友
				{
					SHARE_MEDIA platform = SHARE_MEDIA.QQ;

					// qq
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareContent(content);
					qqShareContent.setTitle(title);
					qqShareContent.setShareImage(share_picture);
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.directShare(ActivityBenefitSuccess.this, platform,
							mShareListener);
					break;
				}
				case 3: // qq空间
				{
					SHARE_MEDIA platform = SHARE_MEDIA.QZONE;

					// qqzone
					QZoneShareContent qzone = new QZoneShareContent();
					qzone.setShareContent(content);
					qzone.setTitle(title);
					qzone.setShareImage(share_picture);
					qzone.setTargetUrl(url);
					mController.setShareMedia(qzone);
					mController.directShare(ActivityBenefitSuccess.this, platform,
							mShareListener);
					break;
				}
				case 4: // 微博
				{
					SHARE_MEDIA platform = SHARE_MEDIA.SINA;
					
					// Only the Weibo path shows a toast before sharing.
					Toast.makeText(getApplicationContext(), "分享至微博", Toast.LENGTH_SHORT).show();
						
					SinaShareContent sinaShareContent = new SinaShareContent(); // 新浪分享内容
					// Weibo gets one text made of the title, one space, the content, two spaces,
					// then the link.
					sinaShareContent.setShareContent(title+" "+content+"  "+url);
					sinaShareContent.setTargetUrl(url);
					sinaShareContent.setShareImage(share_picture);
					mController.setShareMedia(sinaShareContent);
					mController.directShare(ActivityBenefitSuccess.this, platform,
							mShareListener);
					break;
				}
				}

			}
		});
	}

	// 微信、新浪分享 - 第三方SDK
	private void initSocialSDK() {

		// 添加QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, SystemSetting.QQKEY,
				SystemSetting.QQAPPSECRET);
		// Each handler is built with an app key and secret from SystemSetting and registered with
		// the share SDK; QQ and Qzone use the same pair.
		qqSsoHandler.addToSocialSDK();

		// 添加QQZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,
				SystemSetting.QQKEY, SystemSetting.QQAPPSECRET);
		qZoneSsoHandler.addToSocialSDK();

		// 微信 appid appsecret
		UMWXHandler wxHandler = new UMWXHandler(this,
				SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this,
				SystemSetting.WXKEY, SystemSetting.WXAPPSECRET);
		// Same WeChat key and secret as wxHandler; the circle flag makes this second handler serve
		// the WEIXIN_CIRCLE platform used at position 1.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 设置新浪回调地址
		mController.getConfig().setSinaCallbackUrl(
				"http://sns.whalecloud.com");

		// 去除分享时的进度提示
		mController.getConfig().closeToast();
	}

	// 加载平台列表
	private void loadSharelist() {
		// Starts from a new list on each call, so repeated showShare calls never duplicate rows.
		shareList = new ArrayList<Map<String, Object>>();

		// 分享平台的排序如下：微信，朋友圈，QQ，QQ空间、新浪微博

		Map<String, Object> hashmap = new HashMap<String, Object>();
		// Each row stores a drawable resource id under "logo" and a label under "text", the two
		// keys the SimpleAdapter in showShare binds.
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
	 * 分享返回
	 */
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			
			// Status 200 is reported as success and 40000 as a user cancellation; any other code
			// shows no message.
			if (stCode == 200) {
				Toast.makeText(ActivityBenefitSuccess.this, "分享成功", Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			} else if (stCode == 40000) {
				Toast.makeText(getApplicationContext(), "用户取消分享", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes only when a child returns RESULT_OK after the back handler has set current_do;
		// otherwise the page stays open.
		if (RESULT_OK == resultCode){
			if (current_do == MSG_WITHDRAW_INCOME){ // 从福利页面
				ActivityBenefitSuccess.this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
