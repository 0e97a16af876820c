/*
 * Runs a full-screen lock screen that shows a vertically scrolling advert pager and lets the user
 * drag sideways to either open the current advert (left) or unlock (right). The pager reports the
 * visible advert through mHandler, which sets currentKey, position and the income label. onTouch
 * sorts each gesture by direction once it has moved far enough: vertical drags go to the pager,
 * while horizontal drags move a centre marker whose x position picks the action on release. Unlock
 * counts and the last reward time are kept in the "lockconfig" preferences and decide when
 * addIncome posts a flip reward. onCreate must call initView before setChildViewLayout and
 * setUnlockIncome, because both use the sizes and views that initView fills in.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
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
import com.dorranix.pojo.Advert;
import com.dorranix.service.AdUpdateService;
import com.dorranix.service.BaiLockService;
import com.dorranix.service.LockInitThread;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomImageSlipper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class ActivityLock extends Activity implements OnTouchListener {
	private static final String TAG = "ActivityLock";
	public final static int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	private static final boolean DBG = true;
	/**
	 * Static and replaced on every onCreate; onDetachedFromWindow unregisters the instance that is
	 * current at that time.
	 */
	public static StatusViewManager mStatusViewManager;
	// 控件
	CustomImageSlipper adPager;
	RelativeLayout maincontrol;
	// 屏幕宽度
	int screenWidth;
	int screenHeight;
	// 记录按下时坐标
	int lastX;
	int lastY;
	// 移动距离
	int distX;
	int distY;
	// 图标显示的开始Y值
	int startX;
	int startY;
	// 解锁图标
	private View mDownloadLayout;
	private ImageView mDownloadView;
	/**
	 * Natural sizes measured in initView with UNSPECIFIED specs, so they are available before the
	 * first layout pass.
	 */
	private int mDownloadWidth;
	private int mDownloadHeight;
	private View mUnlockLayout;
	private ImageView mUnlockView;
	private int mUnlockWidth;
	private int mUnlockHeight;

	private int mCenterWidth;
	private int mCenterHeight;

	private ImageView mToDownView;
	private int mToDownWidth;
	private int mToDownHeight;
	private ImageView mToUpView;
	private int mToUpWidth;
	private int mToUpHeight;
	private ImageView mCenterView;
	/**
	 * Edge strips built by getChildViewRect when a gesture is first judged horizontal;
	 * inSectdownRect and inSectunlockRect are only reached after that point.
	 */
	private Rect downRect;
	private Rect unlockRect;

	private TextView mDownLoadTextView;

	private TextView mUnlockTextView;

	/**
	 * Empty until the pager reports an advert; launchAdvert treats an empty key as "open the
	 * detail page with no advert".
	 */
	private String currentKey = "";
	Advert mAdvert = null;
	/**
	 * Advert ids whose impression has already been logged while this activity lives, so each
	 * advert is logged at most once per lock screen instance.
	 */
	private List<String> showList = new ArrayList<String>();

	/**
	 * At most one of these is true at a time; both are cleared on ACTION_DOWN and after ACTION_UP.
	 */
	private boolean ishorizontal = false;
	private boolean isvertical = false;

	/**
	 * Pager slot reported with the advert: 0 shows both arrows, 1 only the up arrow, 2 only the
	 * down arrow (see showIcon).
	 */
	private int position;
	/**
	 * Set while dragging by ShowLightView and read on ACTION_UP; only ShowLightView's middle-zone
	 * branch clears them.
	 */
	private boolean unlock = false;
	private boolean download = false;
	/**
	 * addIncome posts only while this is false.
	 */
	private boolean adding = false;

	// 大屏广告消息值
	private static final int MSG_GET_ADVERT_POSITION = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Reads the "key" and "position" the pager put in the bundle and loads that advert. Type 2
		// shows its download income, type 3 shows "?" with the gift icon, and type 1 shows its
		// share income. Other types leave the label as it was, and a missing advert clears it.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_GET_ADVERT_POSITION:

				Bundle bundle = msg.getData();
				currentKey = bundle.getString("key");
				position = bundle.getInt("position");
				AdvertDAO aDao = new AdvertDAO(getApplicationContext());
				mAdvert = aDao.getAdvertById(currentKey);
                if(mAdvert!=null){
                	if (mAdvert.getAdvert_type() == 2) {
    					mDownLoadTextView.setText("+"+mAdvert.getAdvert_download_income());
    				} else if (mAdvert.getAdvert_type() == 3) {
    					mDownLoadTextView.setText("?");
    					mDownloadView.setImageResource(R.drawable.icon_gift_lock_n);
    				}else if (mAdvert.getAdvert_type() == 1) {
    					mDownLoadTextView.setText("+"+mAdvert.getAdvert_share_income());
    				}
    				// The first time an advert is seen in this instance, writes an impression log
    				// entry and remembers its id.
    				if(!showList.contains(mAdvert.getAdvert_id())){
            			// 日志
        				LoggerDAO.InsertLog(getApplication(), mAdvert.getAdvert_id(), 1,
        						2);
        				showList.add(mAdvert.getAdvert_id());

            		}
                }else{
                	mDownLoadTextView.setText("");
                }
				
				
				if (DBG)
					Log.d(TAG, "position" + position + currentKey);
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示系统的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_lock);
		Log.i(TAG, "进入锁屏界面");
		mStatusViewManager = new StatusViewManager(this,
				getApplicationContext());
		// 初始化控件
		initView();
		setChildViewLayout();

		// startlevel advances only when the service thread has finished. It wraps to 0 on reaching
		// size-1, so it stays in 0..size-2. Example: with 5 adverts, 3 becomes 4, 4 >= 4, so it
		// resets to 0. With one advert or none it is always 0.
		if (BaiLockService.sThreadisFinish) {
			SystemSetting.startlevel++;
		}

		if (SystemSetting.startlevel >= BaiLockService.sLockAllAdvertList
				.size() - 1) {
			SystemSetting.startlevel = 0;
		}
		// Stored so the rotation point survives a process restart.
		SharedPreferences preferences = getApplicationContext()
				.getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("startlevel", SystemSetting.startlevel);
		editor.commit();

		// 填充锁屏列表
		if (!adPager.freshAdvertList()) {
			this.finish();
		}

		new LockInitThread(this).start();

		// 开启时，关闭广告详情页面
		if (ActivityAdvertDetail.instance != null)
			ActivityAdvertDetail.instance.finish();

		if (ActivityAdvertUrlLock.instance != null) {
			ActivityAdvertUrlLock.instance.finish();
		}
		// 检测是否是第一锁屏
		boolean firstlock =getSharedPreferences("lockconfig", Context.MODE_PRIVATE).getBoolean("firstlock", true);
		if (firstlock) {
			findViewById(R.id.guidview).setVisibility(View.VISIBLE);
			findViewById(R.id.closeme).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							findViewById(R.id.guidview).setVisibility(View.GONE);
							getSharedPreferences("lockconfig", Context.MODE_PRIVATE).edit().putBoolean("firstlock", false).commit();

						}
					});

		} else {
			RelativeLayout mainl = (RelativeLayout) findViewById(R.id.main);
			mainl.removeView(findViewById(R.id.guidview));
		}
		setUnlockIncome();
		
	}

	/**
	 * Shows the flip income on the unlock label when the next unlock would earn it. The stored
	 * count does not yet include this unlock, and launchUnlock adds one before comparing, so the
	 * test here is count >= needed - 1. unlock_income_time is in minutes and is compared with
	 * seconds. Example: needed 3, stored 2, last reward 600 s ago, limit 5 min (300 s) → label
	 * shown.
	 */
	private void setUnlockIncome() {

		SharedPreferences share = getSharedPreferences("lockconfig", Context.MODE_PRIVATE);

		int unlock_count = share.getInt("unlock_count", 0);
		long unlock_time = share.getLong("unlock_times", 0);
		long current_time = System.currentTimeMillis() / 1000L;
		if (unlock_count >= SystemSetting.unlock_income_count - 1
				&& current_time - unlock_time >= SystemSetting.unlock_income_time * 60) {
			mUnlockTextView.setText("+" + SystemSetting.flip_income);
		} else {
			mUnlockTextView.setText("");
		}
		// Cleared here; the handler fills it in again when the pager reports an advert.
		mDownLoadTextView.setText("");

	}

	private void initView() {
		// Pixel sizes used for the gesture thresholds, the edge strips and the icon margins.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		maincontrol = (RelativeLayout) findViewById(R.id.control);
		// 滚动广告界面
		adPager = (CustomImageSlipper) findViewById(R.id.vertyPager);
		// The pager sends MSG_GET_ADVERT_POSITION messages to mHandler whenever the visible advert
		// changes.
		adPager.setMainHandler(mHandler, MSG_GET_ADVERT_POSITION);
		// onTouch always returns true, so the control layer consumes every touch event on it.
		maincontrol.setOnTouchListener(this);

		mDownloadLayout = findViewById(R.id.download);
		mDownloadView = (ImageView) findViewById(R.id.downloadimage);

		mUnlockLayout = findViewById(R.id.unlock);
		mUnlockView = (ImageView) findViewById(R.id.unlockimage);

		mToDownView = (ImageView) findViewById(R.id.todown);
		mToUpView = (ImageView) findViewById(R.id.toup);

		mCenterView = (ImageView) findViewById(R.id.centure);
        mDownLoadTextView =(TextView) findViewById(R.id.downloadincome);
        mUnlockTextView =(TextView) findViewById(R.id.unlockincome);
		// Measuring with UNSPECIFIED yields each view's wrap-content size before the view is laid
		// out, which the margin maths in this class relies on.
		mDownloadLayout.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mDownloadWidth = mDownloadLayout.getMeasuredWidth();
		mDownloadHeight = mDownloadLayout.getMeasuredHeight();

		mUnlockLayout.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mUnlockWidth = mUnlockLayout.getMeasuredWidth();
		mUnlockHeight = mUnlockLayout.getMeasuredHeight();

		mToDownView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mToDownWidth = mToDownView.getMeasuredWidth();
		mToDownHeight = mToDownView.getMeasuredHeight();

		mToUpView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mToUpWidth = mToUpView.getMeasuredWidth();
		mToUpHeight = mToUpView.getMeasuredHeight();

		mCenterView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		mCenterWidth = mCenterView.getMeasuredWidth();
		mCenterHeight = mCenterView.getMeasuredHeight();

	}

	private void setChildViewLayout() {
		// Changes the existing layout params objects in place before the first layout, so the
		// arrows go near the bottom and top centre without a setLayoutParams call.
		RelativeLayout.LayoutParams rpdwon = (LayoutParams) mToDownView
				.getLayoutParams();
		rpdwon.setMargins(screenWidth / 2 - mToDownWidth / 4, screenHeight
				- mToDownHeight + 4, screenWidth / 2 - mToDownWidth / 2, 0 + 10);
		RelativeLayout.LayoutParams rpup = (LayoutParams) mToUpView
				.getLayoutParams();
		rpup.setMargins(screenWidth / 2 - mToDownWidth / 4, 0 + 14, screenWidth
				/ 2 - mToUpWidth / 2, screenHeight - mToUpHeight - 14);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// The check runs before the switch. The move that first sets isvertical is therefore not
		// forwarded, but later moves and the final ACTION_UP are.
		if (isvertical) {
			adPager.doProxyTouch(event);

		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			ishorizontal = false;
			isvertical = false;
			adPager.setlastXY(lastX, lastY);
			// Keeps the icon row on screen. Example, height 1920: a tap at y=1800 is above 1830,
			// so lastY stays 1800; it is over 1720, so startY becomes 1536. A tap at y=100 gives
			// startY 384.
			if (lastY > screenHeight - 90)
				lastY = screenHeight - 90;

			startY = lastY;
			if (lastY > screenHeight - 200)
				startY = screenHeight - screenHeight / 5;
			if (startY < screenHeight / 5)
				startY = screenHeight / 5;

			showIcon(lastX, startY);
			break;
		case MotionEvent.ACTION_MOVE:
			// 当水平绘制移动轨迹
			distX = Math.abs(x - lastX);
			distY = Math.abs(y - lastY);
			if (!isvertical && !ishorizontal) {
				// 移动距离超过屏幕宽度的1/8才判定方向
				double distLen = Math.sqrt(distX * distX + distY * distY);
				if (distLen > screenWidth / 8) {
					double k = 0;
					if (distX > 0) {
						k = Math.atan((double) distY / distX);
					}
					// 与水平方向夹角小于0.2π弧度视为横向操作
					if (k < 0.2 * Math.PI) {
						// 展示圆形
						ishorizontal = true;
						isvertical = false;
						getChildViewRect(y);

						RelativeLayout.LayoutParams rp = (LayoutParams) mCenterView
								.getLayoutParams();
						// The 27 px offset matches the one showIcon uses for the icons, so the
						// marker lines up with them.
						rp.setMargins(x - 27, startY - 27, 0, 0);
						mCenterView.setLayoutParams(rp);
						mCenterView.setVisibility(View.VISIBLE);
					} else {
						// 是否为纵向操作
						isvertical = true;
						ishorizontal = false;
					}
				}
				// Ends the move event that made the decision, so the marker only starts following
				// the finger on the next move.
				break;
			}
			if (ishorizontal) {
				handleMoveView(x, y);
				ShowLightView(x, y);
			}

			break;
		// On release the icons are hidden. A horizontal drag that reached a zone unlocks or opens
		// the advert and closes the screen; otherwise the icons go back to their unselected
		// images.
		case MotionEvent.ACTION_UP:
			hideIcon();
			if (ishorizontal) {
				if (unlock) {
					launchUnlock();
					finish();

				} else if (download) {
					
					launchAdvert();
					finish();
				} else {
					if(mAdvert!=null){
						if (mAdvert.getAdvert_type() == 2) {
							mDownloadView.setImageResource(R.drawable.icon_action_download_f);
						} else if (mAdvert.getAdvert_type() == 3) {
							mDownloadView.setImageResource(R.drawable.icon_gift_lock_n);
						}
					}else{
						mDownloadView.setImageResource(R.drawable.icon_action_download_f);
					}
				
					mUnlockView
							.setImageResource(R.drawable.icon_action_unlock_f);
					
				}
			}
			ishorizontal = false;
			isvertical = false;
		default:
			break;
		}
		return true;

	}

	// 显示icon
	private void showIcon(int x, int y) {
		mDownloadLayout.setVisibility(View.VISIBLE);
		mUnlockLayout.setVisibility(View.VISIBLE);

		// Both arrows are hidden further down when the database has no lock adverts for the
		// current open list, whatever the position is; that list is queried on every touch down.
		if (position == 0) {
			mToUpView.setVisibility(View.VISIBLE);
			mToDownView.setVisibility(View.VISIBLE);
		} else if (position == 1) {
			mToUpView.setVisibility(View.VISIBLE);
			mToDownView.setVisibility(View.INVISIBLE);
		} else if (position == 2) {
			mToUpView.setVisibility(View.INVISIBLE);
			mToDownView.setVisibility(View.VISIBLE);
		}
		List<String> openList = new ConfigDAO(getApplicationContext())
				.getOpenList("openstring");
		AdvertDAO aDao = new AdvertDAO(getApplicationContext());
		List<Advert> lockAdverts = aDao.getLockAdverts(openList);
		if (lockAdverts.size() == 0) {
			mToUpView.setVisibility(View.INVISIBLE);
			mToDownView.setVisibility(View.INVISIBLE);
		}

		RelativeLayout.LayoutParams rp = (LayoutParams) mUnlockLayout
				.getLayoutParams();
		// The unlock icon sits 30 px in from the right edge and the download icon 30 px in from
		// the left, both 27 px above the touch row.
		rp.setMargins(screenWidth - mUnlockWidth - 30, y - 27, 10, 10);
		mUnlockLayout.setLayoutParams(rp);

		RelativeLayout.LayoutParams rp1 = (LayoutParams) mDownloadLayout
				.getLayoutParams();
		rp1.setMargins(30, y - 27, 10, 10);
		mDownloadLayout.setLayoutParams(rp1);
		System.out.println("Y:" + y);

	}

	// 隐藏icon
	private void hideIcon() {
		mDownloadLayout.setVisibility(View.INVISIBLE);
		mUnlockLayout.setVisibility(View.INVISIBLE);
		mToUpView.setVisibility(View.INVISIBLE);
		mToDownView.setVisibility(View.INVISIBLE);
		mCenterView.setVisibility(View.INVISIBLE);
	}

	private void getChildViewRect(int y) {
		// Two 120 px strips along the full height of the left and right edges serve as the
		// download and unlock targets.
		downRect = new Rect(0, 0, 120, screenHeight);
		unlockRect = new Rect(screenWidth - 120, 0, screenWidth, screenHeight);
	}

	// 判断按钮的状态

	private void ShowLightView(int x, int y) {
		// The download zone is checked first, so it wins if the marker overlaps both strips on a
		// very narrow screen.
		if (inSectdownRect(x)) {
			if(mAdvert!=null){
				if (mAdvert.getAdvert_type() == 2) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_s);
				} else if (mAdvert.getAdvert_type() == 3) {
					mDownloadView.setImageResource(R.drawable.icon_gift_lock_s);
				}else if (mAdvert.getAdvert_type() == 1) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_s);
				}
			}else{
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
			if(mAdvert!=null){
				if (mAdvert.getAdvert_type() == 2) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_f);
				} else if (mAdvert.getAdvert_type() == 3) {
					mDownloadView.setImageResource(R.drawable.icon_gift_lock_n);
				}else if (mAdvert.getAdvert_type() == 1) {
					mDownloadView.setImageResource(R.drawable.icon_action_download_f);
				}
			}else{
				mDownloadView.setImageResource(R.drawable.icon_action_download_f);
			}
			mUnlockView.setImageResource(R.drawable.icon_action_unlock_f);
			mCenterView.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * True when the marker's left edge enters the left strip. Example: mCenterWidth 54, x 140 →
	 * 113 < 120 → true.
	 */
	private boolean inSectdownRect(int x) {
		if (x - mCenterWidth / 2 < downRect.right)
			return true;
		else {
			return false;
		}
	}

	private boolean inSectunlockRect(int x) {
		// True when the marker's right edge passes the right strip. Example: width 1080 puts the
		// left edge at 960; x 940 + 27 = 967 > 960 → true.
		if (mCenterWidth / 2 + x > unlockRect.left) {
			return true;
		} else {
			return false;
		}

	}

	private void handleMoveView(int x, int y) {
		// Uses the laid-out width rather than the measured mCenterWidth so the marker stays
		// centred under the finger.
		mCenterView.setX(x - mCenterView.getWidth() / 2);

	}

	public void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		Log.d(TAG, "onDetachedFromWindow()");

		// 注销注册
		mStatusViewManager.unregisterComponent();
	}

	/**
	 * 屏蔽返回键与音量键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return disableKeycode(keyCode, event);
	}

	/**
	 * Back and volume keys are consumed by returning true; every other key gets the default
	 * Activity handling.
	 */
	private boolean disableKeycode(int keyCode, KeyEvent event) {
		int key = event.getKeyCode();
		switch (key) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared flag and releases the pager when the screen is torn down.
		SystemSetting.lockShow = false;
		adPager.destroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DBG)
			Log.d(TAG, "onResume()");
		// Paired with the MobclickAgent.onPause call in onStop.
		MobclickAgent.onResume(this);
	}

	/**
	 * Counts this unlock. Once the count and the elapsed time both reach their limits it calls
	 * addIncome; otherwise it stores the new count. In the reward branch the incremented count is
	 * not written, and only a successful server reply resets it to 0.
	 */
	private void launchUnlock() {
		SharedPreferences share = getSharedPreferences("lockconfig", Context.MODE_PRIVATE);
		int unlock_count = share.getInt("unlock_count", 0);
		long unlock_time = share.getLong("unlock_times", 0);
		long current_time = System.currentTimeMillis() / 1000L;
		unlock_count++;
		
		if (unlock_count >= SystemSetting.unlock_income_count
				&& (current_time - unlock_time) > SystemSetting.unlock_income_time * 60) {
			Log.v("current_time",
					"current_time:" + current_time + "unlock_time:"
							+ unlock_time + "unlock_income_time"
							+ SystemSetting.unlock_income_time * 60);
			addIncome();
		} else {
			Editor edit = getSharedPreferences("lockconfig", Context.MODE_PRIVATE).edit();
			edit.putInt("unlock_count", unlock_count);
			edit.commit();
			Log.v(TAG, "lockCount:" + unlock_count);
		}

	}

	private void addIncome() {
		if (!adding) {
			AsyncSocketClient client = new AsyncSocketClient();
			String params[] = new String[2];
			params[0] = "comapi";
			params[1] = "";
			// The request body uses single-quoted keys and carries the user id, device id and
			// current flip income under the "flip" keyword.
			params[1] = "{'t':3011,'c':[{'userid':'"
					+ AdUpdateService.USERID + "', 'type':5, 'income':"
					+ SystemSetting.flip_income + ", 'keyword':'flip', 'devid':'"
					+ AdUpdateService.IMID + "', 'infrom':2}]}";
			// The request is started before the response handler is attached.
			client.execute(params);
			client.setResponseHandler(new HttpResponseHandler() {

				@Override
				public void onFailure(int code, Throwable arg0) {
					Toast.makeText(getApplicationContext(), "服务器链接错误",
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(int code, String result) {
					try {
						JSONObject json = new JSONObject(result);
						// Only status 0 with message "succeed" resets the unlock count, stamps the
						// reward time in seconds and sets haschanged. Any parse error is printed
						// and ignored, so the counters stay unchanged.
						if (json.getInt("status") == 0) {
							String message = json.getString("message");
							Log.v("Message", message);
							if (message.equals("succeed")) {
								SharedPreferences share = getSharedPreferences(
										"lockconfig", Context.MODE_PRIVATE);
								Editor edit = share.edit();
								edit.putInt("unlock_count", 0);
								edit.putLong("unlock_times",
										System.currentTimeMillis() / 1000L);
								edit.commit();
								SystemSetting.haschanged=true;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void launchAdvert() {
		// Opens a page based on the advert type: 2 goes to the detail page with its key, 3 to
		// ActivityInmobi with its key, and 1 to the URL page with the whole serialized advert. An
		// unknown type or a missing advert opens nothing, but finish still runs.
		if (!currentKey.equals("")) {
			AdvertDAO aDao = new AdvertDAO(getApplicationContext());
			Advert ad = aDao.getAdvertById(currentKey);
			if (ad != null) {
				// 日志记录
				LoggerDAO.InsertLog(this, ad.getAdvert_id(), 2, 1);

				if (ad.getAdvert_type() == 2) {
					Intent intent = new Intent();
					ComponentName comp = new ComponentName("com.dorranix",
							"com.dorranix.ActivityAdvertDetail");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
					// The pages need a new task because they are started from the lock screen, and
					// are kept out of the recent apps list.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Bundle bun = new Bundle();
					bun.putString("adkey", currentKey);
					intent.putExtras(bun);
					startActivity(intent);
				} else if (ad.getAdvert_type() == 3) {
					Intent intent = new Intent();
					ComponentName comp = new ComponentName("com.dorranix",
							"com.dorranix.ActivityInmobi");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Bundle bun = new Bundle();
					bun.putString("adkey", currentKey);
					intent.putExtras(bun);
					startActivity(intent);
				}else if (ad.getAdvert_type() == 1) {
					Intent intent = new Intent();
					ComponentName comp = new ComponentName("com.dorranix",
							"com.dorranix.ActivityAdvertUrlLock");
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Bundle bun = new Bundle();
					bun.putSerializable("advert", ad);
					intent.putExtras(bun);
					startActivity(intent);
				}
			}

		} else {
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.dorranix",
					"com.dorranix.ActivityAdvertDetail");
			intent.setComponent(comp);
			intent.setAction("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			Bundle bun = new Bundle();
			bun.putString("adkey", "");
			intent.putExtras(bun);
			startActivity(intent);
		}
		finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
		MobclickAgent.onPause(this);
	}

}
