/*
 * Shows a full-screen lock view with an advert cover: the user presses on the control area, drags
 * left to act on the advert or right to unlock, and releases to commit. onCreate sets up the
 * views, picks one advert from a static candidate list in SystemSetting (built from the local
 * advert store when empty), and labels both targets with the reward each action would earn. Unlock
 * counts and the last rewarded time live in the "lockconfig" preferences and are shared by
 * setUnlockIncome, launchUnlock and the server callback in addIncome. ACTION_MOVE sets the unlock
 * or download flag, and ACTION_UP reads it.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dorranix.dao.AdvertDAO;
import com.dorranix.dao.ConfigDAO;
import com.dorranix.dao.LoggerDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.http.AsyncSocketClient.HttpResponseHandler;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.service.BaiLockService;
import com.dorranix.util.InstallInfo;
import com.dorranix.util.SystemSetting;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class ActivityLockNew extends Activity implements OnTouchListener {

	private static final String TAG = "ActivityLock";
	private static final boolean DBG = true;

	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	/**
	 * Static and replaced on every onCreate; onDetachedFromWindow unregisters whichever instance
	 * is current at that time.
	 */
	public static StatusViewManager mStatusViewManager;

	private ImageView mLockView;
	private TextView mDownLoadTextView, mUnlockTextView;

	private View mDownloadLayout;
	private ImageView mDownloadView;

	private View mUnlockLayout;
	private ImageView mUnlockView;

	private ImageView mCenterView;
	
	private String currentKey = "";


	/**
	 * Measured in initView with UNSPECIFIED specs, because real widths and heights are still zero
	 * before the first layout pass.
	 */
	private int mDownloadWidth;
	private int mDownloadHeight;

	private int mUnlockWidth;

	private int mCenterWidth;

	/**
	 * Rebuilt on each ACTION_MOVE from the screen size: a 120 px strip at the left edge and one at
	 * the right edge, both spanning the full height.
	 */
	private Rect downRect;
	private Rect unlockRect;

	RelativeLayout maincontrol;

	Advert mAdvert = null;
	
	private int position;
	
	/**
	 * Drag flags set by ShowLightView and read on ACTION_UP; unlock is checked first, so it wins
	 * if both are set.
	 */
	private boolean unlock = false;
	private boolean download = false;
	
	int screenWidth;
	int screenHeight;
	int startX; 
	int startY;
	int lastX; 
	int lastY;
	int distX;
	int distY;
	/**
	 * Guard checked by addIncome before it starts a reward request.
	 */
	private boolean adding = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// initView must run before setUnlockIncome, which writes into the text views it looks up,
		// and initAdvert must run before it too, because mAdvert decides the download label and
		// cover image.
		setContentView(R.layout.activity_lock_new);		
		mStatusViewManager = new StatusViewManager(ActivityLockNew.this,getApplicationContext());
		
		initView();
		
		initAdvert();
		
		// Closes any advert screens still open from an earlier lock, through their static instance
		// fields.
		if(ActivityAdvertDetail.instance != null){
			ActivityAdvertDetail.instance.finish();
		}
		
		if(ActivityAdvertUrlLock.instance != null){
			ActivityAdvertUrlLock.instance.finish();
		}
		
		
		SharedPreferences share = getSharedPreferences("lockconfig", MODE_PRIVATE);
		// The guide overlay shows until the user taps its close button, which stores false; later
		// launches remove the overlay from the layout entirely.
		boolean firstlock =share.getBoolean("firstlock", true);
		if(firstlock){
			(findViewById(R.id.guidview)).setVisibility(View.VISIBLE);
			(findViewById(R.id.closeme)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					(findViewById(R.id.guidview)).setVisibility(View.GONE);
					SharedPreferences share1 = getSharedPreferences("lockconfig", MODE_PRIVATE);
					share1.edit().putBoolean("firstlock", false).commit();
				}
			});
		}else{
			RelativeLayout mainl = (RelativeLayout) findViewById(R.id.main);
			mainl.removeView(findViewById(R.id.guidview));
		}
		
		setUnlockIncome();

	}

	/**
	 * Previews the rewards. Unlock shows "+flip_income" when the next unlock would pay: the stored
	 * count is compared with unlock_income_count - 1 because launchUnlock adds one first. For
	 * example, with a target of 5 and a stored count of 4, the label shows if at least
	 * unlock_income_time minutes have passed since the last reward.
	 */
	private void setUnlockIncome() {
		SharedPreferences share = getSharedPreferences("lockconfig", MODE_PRIVATE);
		int unlock_count = share.getInt("unlock_count", 0);
		long unlock_time = share.getLong("unlock_times", 0);
		// Times are in seconds since the epoch, and unlock_income_time is in minutes, hence the *
		// 60 below.
		long current_time = System.currentTimeMillis() / 1000;

		System.out.println(current_time + "|" + unlock_time + "|" + unlock_count);
		if (unlock_count >= SystemSetting.unlock_income_count - 1
				&& current_time - unlock_time >= SystemSetting.unlock_income_time * 60) {
			mUnlockTextView.setText("+" + SystemSetting.flip_income);
		} else {
			mUnlockTextView.setText("");
		}
		
		// Download label by advert type: 2 shows the download income, 3 shows "?" with the gift
		// icon, 1 shows the share income; other types leave the label unchanged.
		if (mAdvert != null) {
			if (mAdvert.getAdvert_type() == 2) {
				mDownLoadTextView.setText("+" + mAdvert.getAdvert_download_income());
			} else if (mAdvert.getAdvert_type() == 3) {
				mDownLoadTextView.setText("?");
				mDownloadView.setImageResource(R.drawable.icon_gift_lock_n);
			} else if (mAdvert.getAdvert_type() == 1) {
				mDownLoadTextView.setText("+" + mAdvert.getAdvert_share_income());
			}

			// Records that the advert was shown; launchAdvert logs the same id with code 2 when it
			// is opened.
			LoggerDAO.InsertLog(getApplication(),
					mAdvert.getAdvert_id(), 1, 1);

			String fullImage = mAdvert.getAdvert_cover_logo();

			// Keeps only the file name after the last '/', so "a/b/c.jpg" becomes "c.jpg", and
			// loads it from the image base URL in SystemSetting.
			String localFileName = fullImage.substring(fullImage.lastIndexOf("/") + 1);

			HttpImageCache image = new HttpImageCache(this, SystemSetting.SERVICE_ALIYUN_IMAGE_URL + localFileName);
			image.into(mLockView);
		} else {
			mDownLoadTextView.setText("");
		}
	}
	
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		maincontrol = (RelativeLayout) this.findViewById(R.id.control);
		maincontrol.setOnTouchListener(this);

		mDownloadLayout = this.findViewById(R.id.download);
		mDownloadView = (ImageView) this.findViewById(R.id.downloadimage);

		mUnlockLayout = this.findViewById(R.id.unlock);
		mUnlockView = (ImageView) this.findViewById(R.id.unlockimage);

		mLockView = (ImageView) this.findViewById(R.id.lockImage);

		mCenterView = (ImageView) this.findViewById(R.id.centure);
		
		mDownLoadTextView = (TextView) this.findViewById(R.id.downloadincome);
		mUnlockTextView = (TextView) this.findViewById(R.id.unlockincome);

		mDownloadLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mDownloadWidth = mDownloadLayout.getMeasuredWidth();
		mDownloadHeight = mDownloadLayout.getMeasuredHeight();

		mUnlockLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mUnlockWidth = mUnlockLayout.getMeasuredWidth();
		
		mCenterView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mCenterWidth = mCenterView.getMeasuredWidth();

	}

	/**
	 * Chooses mAdvert. The candidate list is static, so it is built only when empty and then
	 * reused by later lock screens in the same process. If no candidate exists, the activity
	 * finishes and mAdvert stays null.
	 */
	private void initAdvert() {

		
		if(SystemSetting.mCandyList.isEmpty()){
			ConfigDAO config = new ConfigDAO(getApplicationContext());
			List<String> openList = config.getOpenList("openstring");
			List<String> installList = config.getListValue("installstring");
	
			AdvertDAO aDao = new AdvertDAO(getApplicationContext());
	
			List<Advert> adverts = aDao.getLockAdverts(openList);
			InstallInfo install = new InstallInfo();
			SystemSetting.mCandyList = new ArrayList<Advert>();
	
			for (Advert advert : adverts) {
	
				// Skips adverts whose id is already in the open list and any advert whose task
				// value is non-zero.
				if (openList.contains(advert.getAdvert_id()) || advert.getAdver_task() != 0) {
					continue;
				}
	
				// An uninstalled app is always a candidate; an installed one only if its id is in
				// the "installstring" list.
				if (!install.appHasInstall(getPackageManager(), advert.getAdvert_name(), advert.getAdvert_packagename())) {
					SystemSetting.mCandyList.add(advert);
	
				} else if (installList.contains(advert.getAdvert_id())) {
					SystemSetting.mCandyList.add(advert);
	
				} else {
					continue;
				}
	
			}
		}

		if (SystemSetting.mCandyList.size() > 0) {
			List<Advert> locklist = SystemSetting.mCandyList;
			int max = 0;

			for (Advert advert : locklist) {
				max += advert.getAdvert_income();
				System.out.println(max);
			}

			Random rand = new Random();

			// Weighted pick: with incomes 3, 0 and 5, max is 8; values 0–2 select the first advert
			// and 3–7 the third, so a zero-income advert can never be chosen. The ranges do not
			// overlap, so exactly one advert matches.
			if (max > 0) {
				// Pick an advert at random, weighted by its income
				int value = rand.nextInt(max);

				int end = 0;

				for (Advert advert : locklist) {
					int start = end;

					end += advert.getAdvert_income();

					if (value >= start && value < end) {
						mAdvert = advert;
					}
				}

			} else {
				// When every income is zero, each candidate has the same chance.
				int value = rand.nextInt(locklist.size());
				mAdvert = locklist.get(value);
			}

		} else {
			this.finish();
		}
	}
	
	/**
	 * Returns true for every event so this view keeps receiving the MOVE and UP events of the same
	 * gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action) {

		case MotionEvent.ACTION_DOWN:

			lastX = x;
			lastY = y;

			showIcon(lastX,lastY);
			break;

		case MotionEvent.ACTION_UP:

			hideIcon();
			if (unlock) {
				launchUnlock();
				this.finish();
				break;
			} 
			
			if(download){
				launchAdvert();
				this.finish();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Only x decides the target; y is passed but not used for the rectangles.
			getChildViewRect(y);
			
			
			handleMoveView(x, y);
			ShowLightView(x, y);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Places both targets on the row where the finger went down. The top is y - 27 and is clamped
	 * near the edges: with a screen height of 1920 and a download height of 100, y = 1850 gives
	 * 1780 and y = 20 gives 10.
	 */
	private void showIcon(int x, int y){
		mDownloadLayout.setVisibility(View.VISIBLE);
		mUnlockLayout.setVisibility(View.VISIBLE);
		mCenterView.setVisibility(View.VISIBLE);
		
		System.out.println("Y:" + y + "|" + screenHeight);
		int Top = y - 27;
		
		if(y > screenHeight - mDownloadHeight){
			Top = screenHeight - mDownloadHeight -40;
		}else if(y < 30){
			Top = 10;
		}
		
		LayoutParams rp = (RelativeLayout.LayoutParams)mUnlockLayout.getLayoutParams();
		rp.setMargins(screenWidth-mUnlockWidth-30, Top, 10, 10);
		mUnlockLayout.setLayoutParams(rp);
		
		
		
		LayoutParams rp1 = (RelativeLayout.LayoutParams)mDownloadLayout.getLayoutParams();
		rp1.setMargins(30, Top, 10, 10);
		mDownloadLayout.setLayoutParams(rp1);
		
		// Uses the view's laid-out width, unlike the measured mCenterWidth used for hit tests.
		mCenterView.setX(x - mCenterView.getWidth() / 2);
		mCenterView.setY(Top);
		
	}
	
	private void hideIcon(){
		mDownloadLayout.setVisibility(View.INVISIBLE);
		mUnlockLayout.setVisibility(View.INVISIBLE);
		mCenterView.setVisibility(View.INVISIBLE);
	}
	
	private void getChildViewRect(int y) {
		downRect = new Rect(0, 0, 120, screenHeight);

		unlockRect = new Rect(screenWidth-120, 0, screenWidth, screenHeight);
	}

	/**
	 * Highlights the target under the drag and sets its flag. Both flags are cleared only in the
	 * neutral branch, which also restores the normal icons and shows the centre view again.
	 */
	private void ShowLightView(int x, int y) {
		
		
		if (inSectdownRect(x) ) {

			if (mAdvert != null) {

				if (mAdvert.getAdvert_type() == 2) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_s);
				} else if (mAdvert.getAdvert_type() == 3) {
					mDownloadView.setImageResource(R.drawable.icon_gift_lock_s);
					
				} else if (mAdvert.getAdvert_type() == 1) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_s);
				}
			} else {
				mDownloadView.setImageResource(R.drawable.icon_action_download_s);
			}

			
			mCenterView.setVisibility(View.INVISIBLE);
			download = true;
		} else if (inSectunlockRect(x)) {
			mUnlockView.setImageResource(R.drawable.icon_action_unlock_s);
			mCenterView.setVisibility(View.INVISIBLE);
			unlock = true;
		} else {
			unlock = false;
			download = false;
			if (mAdvert != null) {

				if (mAdvert.getAdvert_type() == 2) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_f);
				} else if (mAdvert.getAdvert_type() == 3) {
					mDownloadView.setImageResource(R.drawable.icon_gift_lock_n);
				} else if (mAdvert.getAdvert_type() == 1) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_f);
				}
			} else {
				mDownloadView.setImageResource(R.drawable.icon_action_download_f);
			}
			
			mUnlockView.setImageResource(R.drawable.icon_action_unlock_f);
			mCenterView.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * A hit when the left edge of the centre icon passes the strip: with mCenterWidth 80, x = 150
	 * gives 110 < 120.
	 */
	private boolean inSectdownRect(int x) {
		
		if ((x-mCenterWidth/2) < downRect.right) {
			return true;
		}
		return false;
	}

	/**
	 * Mirror of the left test: on a 1080 px screen the strip starts at 960, so with mCenterWidth
	 * 80 any x above 920 hits.
	 */
	private boolean inSectunlockRect(int x) {

		if ((x+mCenterWidth/2) > unlockRect.left) {
			return true;
		}
		return false;
	}

	/**
	 * The centre icon follows the finger horizontally only; its vertical position stays where
	 * showIcon put it.
	 */
	private void handleMoveView(int x, int y) {
		
		mCenterView.setX(x - mCenterView.getWidth() / 2);
		
	}
	

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		Log.d(TAG, "onDetachedFromWindow()");

		mStatusViewManager.unregisterComponent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable "key-down" events
		return disableKeycode(keyCode, event);
	}

	/**
	 * Volume up, volume down and back are consumed so they do nothing on this screen; every other
	 * key goes to the default Activity handling.
	 */
	private boolean disableKeycode(final int keycode, final KeyEvent event) {
		final int keyCode = event.getKeyCode();

		boolean handled;

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			handled = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keycode, event);
			break;

		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared flag that marks the lock screen as showing.
		SystemSetting.lockShow = false;

		Log.d(TAG, "onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The analytics agent is paused in onStop rather than onPause, pairing with the resume
		// call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");
		
		MobclickAgent.onResume(this);
	}

	/**
	 * Counts this unlock and pays a reward once the count reaches unlock_income_count and more
	 * than unlock_income_time minutes have passed since the last reward. On the reward path the
	 * incremented count is not written here; the stored count and time change only when the server
	 * reports success.
	 */
	private void launchUnlock() {
		SharedPreferences share = getSharedPreferences("lockconfig", MODE_PRIVATE);

		int unlock_count = share.getInt("unlock_count", 0);

		long unlock_time = share.getLong("unlock_times", 0);
		long current_time = System.currentTimeMillis() / 1000;

		unlock_count += 1;
		if (unlock_count >= SystemSetting.unlock_income_count
				&& current_time - unlock_time > SystemSetting.unlock_income_time * 60) {
			Log.v("current_time", "current_time:" + current_time + "unlock_time:" + unlock_time + "unlock_income_time"
					+ SystemSetting.unlock_income_time * 60);
			addIncome();
		} else {
			Editor edit = getSharedPreferences("lockconfig", MODE_PRIVATE).edit();
			edit.putInt("unlock_count", unlock_count);
			edit.commit();
			Log.v(TAG, "lockCount:" + unlock_count);
		}
	}

	/**
	 * Sends the flip reward through AsyncSocketClient with the endpoint name and a JSON-like body
	 * that uses single quotes, carrying the user id, device id and flip_income.
	 */
	private void addIncome() {
		
		if(adding){
			return;
		}
		
		AsyncSocketClient client = new AsyncSocketClient();
		
		String[] params = new String[2];
		
		params[0] = "comapi";
		
		params[1] = "{'t':3011,'c':[{'userid':'" + SystemSetting.USERID
				+ "', 'type':5, 'income':" + SystemSetting.flip_income
				+ ", 'keyword':'flip', 'devid':'" + SystemSetting.IMID +
				"', 'infrom':2}]}";
		
		client.execute(params);
		
		client.setResponseHandler(new HttpResponseHandler() {

			@Override
			public void onFailure(int result, Throwable error) {
				// Reports a server connection error to the user; stored counters are left
				// unchanged.
				Toast.makeText(getApplicationContext(), "服务器链接错误", Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onSuccess(int result, String content) {

				try {
					JSONObject json = new JSONObject(content);
					int status = json.getInt("status");
					// Only status 0 with message "succeed" resets the unlock count to 0, stamps
					// the reward time in seconds and sets SystemSetting.haschanged; parse errors
					// are printed and ignored.
					if (status == 0) {
						String message = json.getString("message");
						Log.v("Message", message);
						if (message.equals("succeed")) {
							Editor edit = getSharedPreferences("lockconfig", MODE_PRIVATE).edit();
							edit.putInt("unlock_count", 0);
							edit.putLong("unlock_times", System.currentTimeMillis() / 1000);

							edit.commit();
							
							SystemSetting.haschanged = true;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}
	
	
	/**
	 * Opens the screen for the advert type: 2 opens the detail screen and 3 the gift screen, both
	 * with the id under "adkey", while 1 opens the URL screen with the whole Serializable advert.
	 * Without an advert, the detail screen opens with an empty key. Each screen starts in a new
	 * task and is kept out of recent apps.
	 */
	private void launchAdvert() {

		if (mAdvert != null) {
			LoggerDAO.InsertLog(ActivityLockNew.this, mAdvert.getAdvert_id(),
					2, 1);

			if (mAdvert.getAdvert_type() == 2) {

				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.dorranix", "com.dorranix.ActivityAdvertDetail");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				Bundle bundle = new Bundle();
				bundle.putString("adkey", mAdvert.getAdvert_id());
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (mAdvert.getAdvert_type() == 3) {
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.dorranix", "com.dorranix.ActivityInmobi");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				Bundle bundle = new Bundle();
				bundle.putString("adkey", mAdvert.getAdvert_id());
				intent.putExtras(bundle);
				startActivity(intent);

			} else if (mAdvert.getAdvert_type() == 1) {
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.dorranix", "com.dorranix.ActivityAdvertUrlLock");
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				Bundle bundle = new Bundle();
				bundle.putSerializable("advert", mAdvert);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.dorranix", "com.dorranix.ActivityAdvertDetail");
			intent.setComponent(comp);
			intent.setAction("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			Bundle bundle = new Bundle();
			bundle.putString("adkey", "");
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		
		this.finish();
	}
	
}
