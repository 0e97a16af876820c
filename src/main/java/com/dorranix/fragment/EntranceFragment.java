/*
 * Shows the entrance step of the college flow. It has a progress bar, one tile that opens
 * ActivityInstructions, one tile that opens ActivityExamination, and a Next button that moves the
 * host to the following step. onCreateView inflates the layout into view. Each onStart then binds
 * the widgets in initView and repaints them in setFinish from the current user's introduce and
 * exam flags. When a launched activity returns RESULT_OK with ACTION set to ACTION_COLLEAGE_EXAM,
 * setFinish runs again so the ticks and the progress follow the new flags.
 */
package com.dorranix.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorranix.ActivityExamination;
import com.dorranix.ActivityInstructions;
import com.dorranix.ActivityMainNew;
import com.dorranix.ActivityMessageHome;
import com.dorranix.R;
import com.dorranix.layout.LayoutProgressNormal;
import com.dorranix.layout.TitleBar;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

public class EntranceFragment extends Fragment implements View.OnClickListener
{
	TitleBar tbTitle;
	
	View Entrance;
	View PlaceMent;
	
	View vwUnable;
	ImageView ivDonePlacement;
	ImageView ivDoneEntrance;
	int screenWidth;
	int screenHeight;
	Button btNext;
	
	int progresswidth;
	int rlProgressWidth;
	int pbProgressWidth;
	/**
	 * Progress bar whose fill setFinish sets, using progresswidth as the full width.
	 */
	LayoutProgressNormal rlEsProgress;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.layout_entrance_school, container,false);
		
		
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
		// initView must run first: it resets btNext to disabled and computes progresswidth, which
		// setFinish then reads and may change.
		initView();
		setFinish();
	}



	@Override
	public void onResume()
	{
		super.onResume();
		// Falls back to the application context when setContext was not called before the fragment
		// resumed.
		if (mContext == null)
		{
			mContext = SystemSetting.mAppContext;
		}
	}
	
	public void setContext(Context context)
	{
		this.mContext = context;
	}



	private void initView()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		 
         
		Entrance = view.findViewById(R.id.rlEntrance);
		PlaceMent=view.findViewById(R.id.rlPlacementHome);
		vwUnable=view.findViewById(R.id.vwUnable);
		ivDonePlacement=(ImageView)view.findViewById(R.id.ivDonePlacement);
		ivDoneEntrance=(ImageView)view.findViewById(R.id.ivDoneEntrance);
		btNext=(Button)view.findViewById(R.id.btNext);
		btNext.setOnClickListener(this);
		btNext.setEnabled(false);		
		Entrance.setOnClickListener(this);
		PlaceMent.setOnClickListener(this);
		Entrance.setEnabled(true);
		PlaceMent.setEnabled(true);
		rlEsProgress=(LayoutProgressNormal)view.findViewById(R.id.rlEsProgress);
		tbTitle=(TitleBar)view.findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_message_top,null, "7块糖", 0,null);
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
		// Bar width is the screen width less a 24 dp margin. For example, if dip2px gives 72 px
		// for 24 dp, a 1080-pixel screen yields 1008.
		progresswidth=screenWidth-SystemInfo.dip2px(getActivity(), 24);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent();
		switch (v.getId())
		{
		case R.id.rlEntrance:
			intent.setComponent(new ComponentName(getActivity(),ActivityInstructions.class));
			startActivityForResult(intent, 1);
			break;
		case R.id.rlPlacementHome:
			intent.setComponent(new ComponentName(getActivity(),ActivityExamination.class));
			startActivityForResult(intent, 1);
			break;
		// Saves step 2 under candystep in the qiketangconfig preferences, which
		// FragmentCollege.initStep reads, then asks the host to show fragment 2. The host must be
		// ActivityMainNew or the cast throws.
		case R.id.btNext:
			SharedPreferences shareInfo=getActivity().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
			shareInfo.edit().putInt("candystep", 2).commit();
			ActivityMainNew parent= (ActivityMainNew) getActivity();
			parent.getFragment(2);
			break;
		default:
			break;
		}
	}
	private void showMessage()
	{
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(getActivity(),ActivityMessageHome.class));
		startActivityForResult(intent, 1);
	}
	/**
	 * Maps the two flags to a step and updates the view. Introduction only gives 1, exam only
	 * gives 2, both give 3 through the final check, and neither or a logged-out user gives 0.
	 */
	public void setFinish()
	{
		// 0: nothing done, 1: introduction done, 2: exam done, 3: both done
		int step=0;
		if(!SystemSetting.loginStatus)
		{
			step=0;
		}
		else
		{
			if(SystemSetting.CURRENT_USER.isUserIntroduce())
			{
				if(SystemSetting.CURRENT_USER.isUserDoExam())
				{
					step=0;
				}
				else
				{
					step=1;
				}
			}
			else
			{
				if(SystemSetting.CURRENT_USER.isUserDoExam())
				{
					step=2;
				}
				else
				{
					step=0;
				}
			}
			// Replaces the 0 chosen above when both flags are set.
			if(SystemSetting.CURRENT_USER.isUserIntroduce()&&SystemSetting.CURRENT_USER.isUserDoExam())
			{
				step=3;
			}
		}
		// The placement tile starts enabled and is disabled only for step 0, so the exam screen
		// cannot be opened until the introduction or exam is done.
		PlaceMent.setEnabled(true);
		if(step==0)
		{
			rlEsProgress.setProgress(0, 2, progresswidth);
			PlaceMent.setEnabled(false);
		}
		else if(step==1)
		{
			rlEsProgress.setProgress(1, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.VISIBLE);
			ivDonePlacement.setVisibility(View.GONE);
			vwUnable.setVisibility(View.GONE);
			PlaceMent.setEnabled(true);
		}
		else if(step==2)
		{
			rlEsProgress.setProgress(1, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.GONE);
			ivDonePlacement.setVisibility(View.VISIBLE);
			vwUnable.setVisibility(View.GONE);
		}
		else if(step==3)
		{
			// Only step 3 fills the bar completely and enables Next with white text on the red
			// background. Every other step leaves Next disabled as initView set it.
			rlEsProgress.setProgress(2, 2, progresswidth);
			ivDoneEntrance.setVisibility(View.VISIBLE);
			ivDonePlacement.setVisibility(View.VISIBLE);
			vwUnable.setVisibility(View.GONE);
			btNext.setEnabled(true);
			btNext.setTextColor(Color.rgb(255, 255, 255));
			btNext.setBackgroundResource(R.drawable.bg_button_red);
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (null != this.getActivity())
		{
			if (Activity.RESULT_OK == resultCode)
			{
				// Only this action triggers a refresh; any other result leaves the view as it is.
				String action = data.getStringExtra("ACTION");
				if (action != null)
				{
					if (action.equals("ACTION_COLLEAGE_EXAM"))
					{
						setFinish();
					}
				}
			}
		}
		
		

	}
	private View view;
	private Context mContext;
}
