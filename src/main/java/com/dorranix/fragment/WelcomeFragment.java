/*
 * Shows the welcome step of the college flow: one entrance button and a title bar whose left
 * button opens the message screen. When a logged-in user presses the button, step 1 is saved under
 * candystep and the host switches to fragment 1. A logged-out user instead gets a dialog offering
 * to open the registration screen. Any RESULT_OK returned to this fragment reveals two more
 * sections of the layout.
 */
package com.dorranix.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.ActivityRegister;
import com.dorranix.R;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;
import com.dorranix.widget.CustomViewPager;
import com.dorranix.widget.ShareDialog;

public class WelcomeFragment extends Fragment implements View.OnClickListener
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_candy_welcome, container,false);
		
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Listeners are bound in onStart, so they are set again each time the fragment starts,
		// using the view inflated in onCreateView.
		view.findViewById(R.id.btEntrance).setOnClickListener(this);
		
		tbTitle=(TitleBar)view.findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top,null, "7块糖", 0,null);
		// The unread marker reflects SystemSetting.hasNewMessage as it stands at each start.
		tbTitle.setUnreadMsg(SystemSetting.hasNewMessage);
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener()
		{

			@Override
			public void onLeftButtonClick()
			{
				showMessage();
			}

			@Override
			public void onRightButtonClick()
			{
				
			}
			
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btEntrance:
				if (SystemSetting.loginStatus)
				{
					// Mode 0 is Context.MODE_PRIVATE. The value 1 written here is the one
					// FragmentCollege.initStep keeps for a user with no level and no progress.
					SharedPreferences shareInfo=getActivity().getSharedPreferences("qiketangconfig", 0);
					shareInfo.edit().putInt("candystep", 1).commit();
					ActivityMainNew parent= (ActivityMainNew) getActivity();
					parent.getFragment(1);
				}
				else
				{
					showQuestDialog();
				}
				
			break;
		default:
			break;
		}
	}
	private void showQuestDialog()
	{
		LayoutInflater inflater = ((ActivityMainNew)getActivity()).getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_dialog_quest,null);
		TextView tipInfo = (TextView)layout.findViewById(R.id.quest_tipInfo);
		TextView titleInfo = (TextView)layout.findViewById(R.id.quest_titleInfo);
		tipInfo.setText("请登录");
		titleInfo.setText("温馨提示");
		
		Button btnOk = (Button)layout.findViewById(R.id.quest_button_ok);
		btnOk.setText("好的");
		Button btnCancel = (Button)layout.findViewById(R.id.quest_button_cancel);
		btnCancel.setText("再看看");
		// The dialog is 260 by 140 dp, converted to pixels with dip2px.
		final ShareDialog builder = new ShareDialog(getActivity(), 
				SystemInfo.dip2px(getActivity(), 260),
				SystemInfo.dip2px(getActivity(), 140),
				layout,R.style.dialog);
		builder.show();
		btnOk.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				builder.dismiss();
				Intent attentionIntent = new Intent();
				attentionIntent.setComponent(new ComponentName(getActivity(), ActivityRegister.class));
				// Opens registration with login type 1 and request code 9; the result comes back
				// through onActivityResult.
				attentionIntent.putExtra("logintype", 1);
				startActivityForResult(attentionIntent, 9);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				builder.dismiss();
			}
		});
		
		
	}
	private void showMessage()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity(),ActivityMessageHome.class));
		startActivityForResult(intent, 1);
	}
	CustomViewPager collegelist;
	private View view;
	TitleBar tbTitle;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any request code qualifies, so a RESULT_OK from the message screen also reveals both
		// sections.
		if (Activity.RESULT_OK == resultCode)
		{
			view.findViewById(R.id.rlPreSchool).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rlEntranceSchool).setVisibility(View.VISIBLE);
		}
	}
}
