/*
 * Shows a first-run guide in a full-screen pager and then sends the user on to ActivityRegister.
 * onCreate builds four pages into a list shared with the inner PagerAdapter, then requests an
 * advert list from the server. The reply fills the third page with the first two adverts whose
 * apps are not installed, and stores them in ad1 and ad2. Tapping the last page clears the
 * first-use flag. When the download toggle is on and both adverts exist, it also starts
 * DownloadService for them, asking first over mobile data. Every exit path starts ActivityRegister
 * with logintype 0 and finishes this activity.
 */
package com.dorranix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.service.DownloadService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.ShareDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnPageChangeListener only to register itself on the pager; its three callbacks have
 * empty bodies.
 */
public class ActivityGuideView extends Activity implements
		OnPageChangeListener {

	/**
	 * These hold the first and second not-installed adverts from the server reply; both stay null
	 * until onSuccess sets them, and both must be non-null before any download is started.
	 */
	private Advert ad1;
	private Advert ad2;
	private Button guidview_start;
	/**
	 * Content page i of the three shows imgs_text_id[i] and imgs_image_id[i].
	 */
	public static int[] imgs_text_id = { R.drawable.guide_main_word1,
			R.drawable.guide_main_word2, R.drawable.guide_main_word3 };
	public static int[] imgs_image_id = { R.drawable.guide_main_center1,
			R.drawable.guide_main_center2, R.drawable.guide_main_center3 };
	/**
	 * There is one indicator dot per pager page: pages 0 and 1 use dots 0 and 1, the advert page
	 * uses dot 2 and the final page uses dot 3.
	 */
	public static int[] imgs_dots_id = { R.id.guideView1, R.id.guideView2,
			R.id.guideView3, R.id.guideView4 };
	private ViewPager viewPager;
	/**
	 * Pages in display order, filled by initData; the adapter holds this same list object.
	 */
	private ArrayList<View> views;
	private GuideViewAdpader vpAdapter;
	/**
	 * Flipped by the chkDownload toggle on the advert page; it starts true, so the download is
	 * offered unless the user turns it off.
	 */
	private boolean downloadAdvert = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guideview);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// initView must run first because initData fills views and attaches vpAdapter, both
		// created there; getAdvert then writes into views.get(2), which exists only after
		// initData.
		initView();
		initData();
		getAdvert();
	}

	private void initView() {
		views = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		vpAdapter = new GuideViewAdpader(ActivityGuideView.this, views);
	}

	private void initData() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Builds three content pages, and on the third pass inserts the advert page before that
		// page, giving the order content 0, content 1, advert, content 2.
		for (int i = 0; i < 3; i++) {
			View view = inflater.inflate(R.layout.guideview_item, null);
			ImageView text = (ImageView) view
					.findViewById(R.id.guide_main_text);
			ImageView image = (ImageView) view
					.findViewById(R.id.guide_main_img);
			text.setImageResource(imgs_text_id[i]);
			image.setImageResource(imgs_image_id[i]);
			// Only the last content page gets the 210 dp wide word image, the start button and
			// tip, the click handler that leaves the guide, and dot 3.
			if (i == 2) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
				lp.width = SystemInfo.dip2px(getApplicationContext(), 210);
				text.setLayoutParams(lp);
				view.findViewById(R.id.guide_button).setVisibility(
						View.VISIBLE);
				view.findViewById(R.id.guide_tip).setVisibility(View.VISIBLE);

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes firstuse=false before any branch, so the flag is cleared
						// whichever way the user leaves.
						SharedPreferences storage = getSharedPreferences(
								"qktconfig",
								Context.MODE_PRIVATE);
						storage.edit().putBoolean("firstuse", false)
								.commit();
						// A download is attempted only when the toggle is on and two adverts were
						// found; otherwise the code goes straight to ActivityRegister.
						if (downloadAdvert && ad1 != null && ad2 != null) {
							if (SystemInfo
									.isNetworkConnected(getApplicationContext())) {
								// On mobile data the dialog takes over, because its buttons start
								// the download and do the navigation, so this handler returns
								// early. If the device is connected but by neither mobile nor
								// WiFi, nothing is downloaded and navigation follows.
								if (SystemInfo
										.isMobileConnected(getApplicationContext())) {
									showQuestDialog("当前尚未链接WIFI，是否确认下载。");
									return;
								} else if (SystemInfo
										.isWifiConnected(getApplicationContext())) {
									Intent downintent = new Intent(
											ActivityGuideView.this,
											DownloadService.class);
									downintent
											.setAction("COM.DORRANIX.ACTION.ACTION_START_GUIDE");
									downintent.putExtra("advert1", ad1);
									downintent.putExtra("advert2", ad2);
									startService(downintent);
								}
							} else {
								// When offline, it shows a toast and still navigates below.
								Toast.makeText(getApplicationContext(), "当前网络不可用",
										Toast.LENGTH_SHORT).show();
							}
						}
						// Reached after a WiFi download start, when offline, or when no download
						// applies.
						Intent intent = new Intent();
						ComponentName comp = new ComponentName(
								ActivityGuideView.this, ActivityRegister.class);
						intent.setComponent(comp);
						intent.putExtra("logintype", 0);
						startActivity(intent);
						finish();
					}
				});
				((ImageView) view.findViewById(imgs_dots_id[3]))
						.setBackgroundResource(R.drawable.now);
				// The advert page is added here, before the last content page is added at the end
				// of this pass, so it lands at index 2, which getAdvert relies on.
				View advertview = inflater.inflate(
						R.layout.guideview_item_advert, null);
				((ImageView) advertview.findViewById(imgs_dots_id[2]))
						.setBackgroundResource(R.drawable.now);
				views.add(advertview);
				// Flips downloadAdvert and swaps the button background to show the new state; only
				// the final-page click reads the flag.
				advertview.findViewById(R.id.chkDownload).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (downloadAdvert) {
									v.setBackgroundResource(R.drawable.bg_guide_button_n);
									downloadAdvert = false;
								} else {
									v.setBackgroundResource(R.drawable.bg_guide_button_s);
									downloadAdvert = true;
								}
							}
						});
			} else
				((ImageView) view.findViewById(imgs_dots_id[i]))
						.setBackgroundResource(R.drawable.now);

			views.add(view);
		}
		// Attached after all four pages exist, since the adapter reads the shared list's size.
		viewPager.setAdapter(vpAdapter);
		viewPager.setOnPageChangeListener(this);
		// The pager starts disabled; onSuccess enables it only on a reply with status 0.
		viewPager.setEnabled(false);
	}

	private void getAdvert() {
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "";
		params[1] = "{'t':1009,'c':[{'keyid':'100010', 'pages':0}]}";
		Log.i("params", params[1]);
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Throwable error) {
				// ad1 and ad2 stay null, so the final page navigates without downloading, and the
				// pager stays disabled.
				Toast.makeText(ActivityGuideView.this, "连接服务器错误", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json;
				try {
					json = new JSONObject(content);
					int status = json.getInt("status");
					// Any other status leaves the pager disabled and the advert page unchanged.
					if (status == 0) {
						JSONArray adlist = json.getJSONObject("message")
								.getJSONArray("adlist");
						Advert ad;
						int index = 0;
						for (int i = 0; i < adlist.length(); i++) {
							JSONObject jsonAd = adlist.getJSONObject(i);
							ad = new Advert();
							String adlogo = jsonAd.getString("adLogo");
							// Keeps the text after the last slash, e.g. "img/ad/logo.png" becomes
							// "logo.png"; with no slash lastIndexOf gives -1, so substring(0)
							// keeps the whole string.
							adlogo = adlogo
									.substring(adlogo.lastIndexOf("/") + 1);
							ad.setAdvert_id(jsonAd.getString("adId"));
							ad.setAdvert_logo(adlogo);
							ad.setAdvert_name(jsonAd.getString("adTitle"));
							ad.setAdvert_weburl(jsonAd.getString("adUrl"));
							ad.setAdvert_packagename(jsonAd
									.getString("adPackname"));
							String imags = jsonAd.getString("adImages");
							ad.setAdvert_imagelist(imags);
							String adFscreen = jsonAd.getString("adFscreen");
							ad.setAdvert_cover_logo(adFscreen);
							ad.setAdvert_tuijian(jsonAd.getString("adSubtitle"));
							ad.setAdvert_introduction(jsonAd
									.getString("adDisc"));
							ad.setAdvert_income(Integer.parseInt(jsonAd
									.getString("adIncome")));
							ad.setAdvert_download_income(Integer
									.parseInt(jsonAd.getString("adInsIncome")));

							// Numeric fields arrive as strings; a malformed one throws
							// NumberFormatException, which the catch below absorbs and which ends
							// the loop. The share-click total below multiplies income per click by
							// click count, e.g. 5 and 3 give 15.
							ad.setAdvert_share_income(Integer.parseInt(jsonAd
									.getString("adSIncome")));
							// 分享点击收益总数
							ad.setAdvert_share_click_income(Integer
									.parseInt(jsonAd.getString("adSCIncome"))
									* Integer.parseInt(jsonAd
											.getString("adSCTimes")));
							ad.setAdvert_type(Integer.parseInt(jsonAd
									.getString("adType")));

							ad.setAdvert_signup_count(Integer.parseInt(jsonAd
									.getString("adSignTimes")));
							ad.setAdvert_signup_income(Integer.parseInt(jsonAd
									.getString("adSignIncome")));
							ad.setAdvert_signup_taks_income(Integer
									.parseInt(jsonAd.getString("adSignIncomeUm")));
							// The task value is set to 0 for every advert built here.
							ad.setAdver_task(0);
							String adLockRulls = jsonAd
									.getString("adLockRulls");
							ad.setAdvert_download_task_specification(adLockRulls);
							String adUmRulls = jsonAd.getString("adUmRulls");
							ad.setAdvert_candy_task_specification(adUmRulls);
							ad.setAdvert_using_time(Integer.parseInt(jsonAd
									.getString("adUsingTime")));
							ad.setAdvert_size(Float.parseFloat(jsonAd
									.getString("adPkgSize")));
							// Budget used today and the daily limit are stored as read.
							int adYusuanDailyUsed = Integer.parseInt(jsonAd
									.getString("adYusuanDailyUsed"));// 已使用预算
							int adYusuanDaily = Integer.parseInt(jsonAd
									.getString("adYusuanDaily"));// 每日上限
							ad.setAdvert_yusuan_daily(adYusuanDaily);
							ad.setAdvert_yusuan_used(adYusuanDailyUsed);
							InstallInfo install = new InstallInfo();
							// Adverts whose app is reported as installed are skipped and do not
							// advance index.
							if (!install.appHasInstall(getPackageManager(),
									ad.getAdvert_name(),
									ad.getAdvert_packagename())) {
								index++;
								// When index is 1, the first advert slot on page 2 is filled. The
								// logo name is appended to SERVICE_ALIYUN_IMAGE_URL and loaded
								// through HttpImageCache; stripping the slash again leaves the
								// already stripped name unchanged.
								if (index == 1) {
									ad1 = ad;
									((TextView) views.get(2).findViewById(
											R.id.tvAdvert1))
											.setText(ad1.getAdvert_name());
									((TextView) views.get(2).findViewById(
											R.id.tvTuijian1))
											.setText(ad1.getAdvert_tuijian());
									ImageView image = (ImageView) views.get(2)
											.findViewById(R.id.iVAdvert1);
									String localFileName = ad1
											.getAdvert_logo()
											.substring(
													ad1.getAdvert_logo()
															.lastIndexOf("/") + 1);
									HttpImageCache cache = new HttpImageCache(
											ActivityGuideView.this,
											SystemSetting.SERVICE_ALIYUN_IMAGE_URL
													+ localFileName);
									cache.into(image);
								}
								// When index is 2, the second advert slot is filled the same way.
								if (index == 2) {
									ad2 = ad;
									((TextView) views.get(2).findViewById(
											R.id.tvAdvert2))
											.setText(ad2.getAdvert_name());
									((TextView) views.get(2).findViewById(
											R.id.tvTuijian2))
											.setText(ad2.getAdvert_tuijian());
									ImageView image = (ImageView) views.get(2)
											.findViewById(R.id.iVAdvert2);
									String localFileName = ad2
											.getAdvert_logo()
											.substring(
													ad2.getAdvert_logo()
															.lastIndexOf("/") + 1);
									HttpImageCache cache = new HttpImageCache(
											ActivityGuideView.this,
											SystemSetting.SERVICE_ALIYUN_IMAGE_URL
													+ localFileName);
									cache.into(image);
								}
							}

							// Stops after two not-installed adverts; a shorter list leaves ad2, or
							// both, null.
							if (index >= 2)
								break;
						}
						// With fewer than two adverts, the page shows the banner and hides the
						// advert list and download toggle, matching the final-page check that
						// skips downloading.
						if (ad2 == null || ad1 == null) {
							views.get(2).findViewById(R.id.ivBanner)
									.setVisibility(View.VISIBLE);
							views.get(2).findViewById(R.id.lladvert)
									.setVisibility(View.GONE);
							views.get(2).findViewById(R.id.lldownload)
									.setVisibility(View.GONE);
						}
						// The pager is enabled here whether or not the banner was used.
						viewPager.setEnabled(true);
					}

				} catch (Exception e) {
					// A parse error after ad1 was set leaves ad2 null, and it also skips the
					// banner branch and the pager enabling above.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	/**
	 * Serves the shared views list as pager pages; each page's key object is the View itself.
	 */
	class GuideViewAdpader extends PagerAdapter {
		public Context context;
		private ArrayList<View> views;

		public GuideViewAdpader(Context context, ArrayList<View> views) {
			this.context = context;
			this.views = views;
		}

		@Override
		public int getCount() {
			// A null list gives zero pages.
			return views != null ? views.size() : 0;
		}

		/**
		 * Adds the page at child index 0 and returns the same View as its key, which
		 * isViewFromObject then compares by identity.
		 */
		@Override
		public Object instantiateItem(View view, int pos) {
			((ViewPager) view).addView(views.get(pos), 0);
			return views.get(pos);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Detaches the page's View from the pager; the View stays in views, so it can be added
		 * again later.
		 */
		@Override
		public void destroyItem(View view, int pos, Object object) {
			((ViewPager) view).removeView(views.get(pos));
		}

	}

	/**
	 * Shows the given question in a 260x140 dp ShareDialog. Both buttons dismiss it and open
	 * ActivityRegister; they differ only in whether DownloadService is started.
	 */
	private void showQuestDialog(String info) {
		// 获取Dialog布局
		View view = getLayoutInflater().inflate(
				R.layout.custom_dialog_quest, null);
		TextView tipInfo = (TextView) view.findViewById(R.id.quest_tipInfo);

		tipInfo.setText(info);
		// 获取自定义Button变量
		Button btnOk = (Button) view.findViewById(R.id.quest_button_ok);
		Button btnCancel = (Button) view
				.findViewById(R.id.quest_button_cancel);

		// 创建自定义样式dialog
		final ShareDialog builder = new ShareDialog(ActivityGuideView.this,
				SystemInfo.dip2px(getApplicationContext(), 260),
				SystemInfo.dip2px(getApplicationContext(), 140), view,
				R.style.dialog);
		builder.show();

		// Confirm starts the same download as the WiFi path, with ad1 and ad2, and then navigates.
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
				Intent downintent = new Intent(ActivityGuideView.this,
						DownloadService.class);
				downintent.setAction("COM.DORRANIX.ACTION.ACTION_START_GUIDE");
				downintent.putExtra("advert1", ad1);
				downintent.putExtra("advert2", ad2);
				startService(downintent);
				Intent intent3 = new Intent();
				ComponentName comp = new ComponentName(ActivityGuideView.this,
						ActivityRegister.class);
				intent3.setComponent(comp);
				intent3.putExtra("logintype", 0);
				startActivity(intent3);
				finish();
			}
		});
		// Cancel navigates without downloading; firstuse was already cleared by the caller.
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
				Intent intent = new Intent();
				ComponentName comp = new ComponentName(ActivityGuideView.this,
						ActivityRegister.class);
				intent.setComponent(comp);
				intent.putExtra("logintype", 0);
				startActivity(intent);
				finish();
			}
		});

	}
}
