/*
 * Shows a feedback chat, held by the feedback SDK's default Conversation, in a ListView and keeps
 * it in step with the server. sync is called on create, after each non-empty message is sent and
 * on swipe-to-refresh. When developer replies arrive, it removes the notice reply marked with
 * created_at 100888, re-inserts it as the second entry and refreshes the list. ReplyAdapter reads
 * the conversation's reply list directly on every call, so changes made by sync show once
 * notifyDataSetChanged runs. getImage and readAsFile cache an image from iv_url in a local file.
 */
package com.dorranix;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranix.http.HttpImageCache;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.TitleBarOld;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ActivityFeedback extends Activity implements View.OnClickListener,
		TitleBarOld.IXTitleBarListener {
	public static final int NET_IMAGE = 6;

	private final String TAG = ActivityFeedback.class.getName();
	private Context mContext;

	private ListView mListView;

	private Button sendBtn;
	private EditText inputEdit;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	// 友盟反馈SDK中提供了该对象, 该对象管理会话的创建，会话内容的加载以及会话内容的发送等功能
	private FeedbackAgent mAgent;
	/**
	 * Must be set before sync runs or the adapter is used; onCreate assigns it after initView,
	 * which only registers listeners that call sync later.
	 */
	private Conversation mComversation;

	private List<Reply> mReplyList;

	private ReplyAdapter adapter;

	private String iv_url;
	TitleBar tbTitle; // 题目栏
	private boolean hasadd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		this.mContext = this;
		initView();

		// 初始化FeedbackAgent对象
		mAgent = new FeedbackAgent(this);
		// 获取默认的会话
		mComversation = mAgent.getDefaultConversation();

		adapter = new ReplyAdapter();
		mListView.setAdapter(adapter);

		// 主动与服务器同步回复。
		sync();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.fb_reply_list);
		sendBtn = (Button) findViewById(R.id.fb_send_btn);
		inputEdit = (EditText) findViewById(R.id.fb_send_content);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fb_reply_refresh);

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = inputEdit.getText().toString();
				// The input is cleared even when the text was empty; empty text sends nothing and
				// does not sync.
				inputEdit.getEditableText().clear();
				// 当用户回复的内容不为空时
				if (!TextUtils.isEmpty(content)) {
					// 添加用户回复
					mComversation.addUserReply(content);
					// 联网中获取回复
					sync();
				}
			}
		});

		mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Scrolls to the last reply after every layout change, so new messages stay in
				// view.
				mListView.setSelection(adapter.getCount() - 1);
			}
		});

		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// 刷新请求服务器的评论数据
						sync();
					}
				});
		tbTitle = (TitleBar) findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "意见反馈", 0,
				null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				13), SystemInfo.dip2px(getApplicationContext(), 22));
		tbTitle.setRightButtonLayout(SystemInfo.dip2px(getApplicationContext(),
				20), SystemInfo.dip2px(getApplicationContext(), 25));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener() {

			@Override
			public void onRightButtonClick() {

			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}

		});
	}

	private void sync() {
		mComversation.sync(new SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<Reply> replyList) {
				// Stops the refresh spinner started by a swipe; onSendUserReply leaves the spinner
				// as is.
				mSwipeRefreshLayout.setRefreshing(false);

				// 移除之前插入的固定提示回复，再重新插入到第二条
				int i = mComversation.getReplyList().size() - 1;
				// Walks from the end, so removing an entry does not shift the ones still to be
				// checked.
				for (; i >= 0; i--) {
					Reply reply = mComversation.getReplyList().get(i);
					if (reply.created_at == 100888L) {
						mComversation.getReplyList().remove(i);
					}

				}
				// add(1, ...) needs at least one entry: with one reply the notice is appended as
				// the second entry, and with an empty list nothing is inserted.
				if (mComversation.getReplyList().size() >= 1) {
					// The notice has type dev_reply, so the adapter draws it on the admin side,
					// and its created_at of 100888 is what the loop above removes on the next
					// sync.
					Reply replay = new Reply(
							"小主您好！加入我们的官方QQ群：123456789，咱们坐下来慢慢解答您的问题~",
							"", "dev_reply", 100888);
					mComversation.getReplyList().add(1, replay);
				}
				// Prints each reply's created_at and text to standard output.
				for (i = 0; i < mComversation.getReplyList().size(); i++) {
					Reply reply = mComversation.getReplyList().get(i);
					System.out.println(reply.created_at + "|"
							+ reply.toString());
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRightViewClick() {

	}

	@Override
	public void onLeftButtonClick() {
		finish();
	}

	@Override
	public void onRightButtonClick() {

	}

	class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the live reply list each time, so the count follows the additions and removals
			// made by sync or addUserReply.
			return mComversation.getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return mComversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Every row is newly inflated, so all six views start visible and each branch hides
			// the side it does not use; the ViewHolder is stored as the tag but not read back
			// here.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.item_feedback, null);
			ViewHolder holder = new ViewHolder();
			holder.admin_item = (TextView) view
					.findViewById(R.id.fb_admin_item);
			holder.user_item = (TextView) view
					.findViewById(R.id.fb_userlogo_item);
			holder.userlogo = (ImageView) view.findViewById(R.id.fb_userlogo);
			holder.adminlogo = (ImageView) view.findViewById(R.id.fb_admin);
			holder.userimage = (ImageView) view
					.findViewById(R.id.fb_userlogo_tv);
			holder.adminimage = (ImageView) view.findViewById(R.id.fb_admin_tv);
			view.setTag(holder);
			// 注意: list中存放了开发者回复和用户回复
			Reply reply = mComversation.getReplyList().get(position);
			// True when reply.type is a suffix of "dev_reply", such as "dev_reply" itself; those
			// replies show on the admin side, and all others show on the user side.
			if ("dev_reply".endsWith(reply.type)) {
				holder.user_item.setGravity(Gravity.RIGHT);
				holder.userlogo.setVisibility(View.GONE);
				holder.userimage.setVisibility(View.GONE);
				holder.user_item.setVisibility(View.GONE);

				String content = reply.content;
				System.out.println("reply:" + content);

				holder.admin_item.setText(content);

			} else {

				String content = reply.content;

				holder.adminlogo.setVisibility(View.GONE);
				holder.adminimage.setVisibility(View.GONE);
				holder.admin_item.setVisibility(View.GONE);
				holder.user_item.setText(content);
				// The user's logo is loaded only when the user is logged in and the logo path is
				// non-null and non-empty; otherwise the layout's own image stays.
				if (SystemSetting.loginStatus
						&& SystemSetting.CURRENT_USER.getUserLogo() != null
						&& !SystemSetting.CURRENT_USER.getUserLogo().equals("")) {
					String url = SystemSetting.SERVICE_ALIYUN_IMAGE_URL
							+ SystemSetting.CURRENT_USER.getUserLogo();
					HttpImageCache image = new HttpImageCache(
							ActivityFeedback.this, url);
					image.into(holder.userlogo);
				}

				System.out.println("content:" + content);
			}

			return view;
		}

		class ViewHolder {
			TextView admin_item;
			TextView user_item;
			ImageView userlogo;
			ImageView adminlogo;
			ImageView userimage;
			ImageView adminimage;
		}
	}

	public void getImage() {
		String path = iv_url;

		try {

			// The cache name is the last path segment plus ".qkt" under BaseLocalPath/image; e.g.
			// a path ending in /pics/x.png maps to image/x.png.qkt.
			String localfileName = path.substring(path.lastIndexOf("/") + 1);
			String localpath = SystemSetting.BaseLocalPath + "/image/"
					+ localfileName + ".qkt";
			File file = new File(localpath);
			// An existing cache file is decoded without any network call; otherwise the file is
			// written only on a 200 response.
			if (file.exists()) {
				BitmapFactory.decodeFile(localpath);
			} else {
				URL url = new URL(path);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				try {
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						readAsFile(is, new File(localpath));
						is.close();
						BitmapFactory.decodeFile(localpath);
					}
				} finally {
					// The connection is closed even when reading or writing fails.
					conn.disconnect();
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Every failure, including a null iv_url, is caught here and only prints the stack
			// trace.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream into the file in 1024-byte chunks; the nested finally blocks close the
	 * output stream and then the input stream, even when a read or write throws.
	 */
	private void readAsFile(InputStream inSream, File file) throws Exception {
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inSream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
			} finally {
				outStream.close();
			}
		} finally {
			inSream.close();
		}
	}
}
