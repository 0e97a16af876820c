/*
 * Hosts the college flow inside collegeFrame and picks which of five child fragments to show from
 * the user's progress. Creating the view calls getstep. A logged-out user gets the welcome step.
 * For a logged-in user, the server first returns their level plus up to three children, each with
 * up to three children of their own, into SystemSetting.CURRENT_USER. initStep then derives the
 * step from that data and the candystep value saved in shared preferences. setCurrentItem swaps in
 * the matching fragment, reusing any instance already registered under its tag, and a
 * LOGIN_STATUS_CHANGE result reruns the whole decision.
 */
package com.dorranix.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorranix.R;
import com.dorranix.dao.UserDAO;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.UserInfo;
import com.dorranix.util.SystemSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCollege extends Fragment
{



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view=inflater.inflate(R.layout.fragment_college_home, container,false);
		initCollege();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	private void initCollege()
	{
		getstep();
		
	}
	private void getstep()
	{
		if(!SystemSetting.loginStatus)
		{
			candystep=0;
			setCurrentItem(candystep);
		}
		else
		{
			// getUsered becomes true only after a successful fetch, so a failed or unanswered
			// request leaves it false and the next getstep asks the server again.
			if(!getUsered)
			{
				getUserUmbrella();
			}
			else
			{
				initStep();
			}
		}
	}
	public void setCurrentItem(int index)
	{
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		
		// Index 0 to 4 selects welcome, entrance, task, union or team manager. Any other index
		// commits nothing, and the frame keeps its current child.
		if(index==0)
		{
			Fragment cf=getFragmentManager().findFragmentByTag("welcome");
			// A new instance is created only when no fragment carries the tag. Otherwise the
			// tagged instance is used.
			if(cf==null)
			{
				welcome=new WelcomeFragment();
			}
			else
			{
				welcome=(WelcomeFragment)cf;
			}
			ft.replace(R.id.collegeFrame, welcome,"welcome");
			ft.commit();
		}
		if(index==1)
		{
			Fragment cf=getFragmentManager().findFragmentByTag("entrance");
			if(cf==null)
			{
				entrance=new EntranceFragment();
			}
			else
			{
				entrance=(EntranceFragment)cf;
			}
			ft.replace(R.id.collegeFrame, entrance,"entrance");
			ft.commit();
		}
		if(index==2)
		{
			Fragment cf=getFragmentManager().findFragmentByTag("task");
			task=cf==null?new CollegeTaskFragment():(CollegeTaskFragment)cf;
			// Task and union get the activity as context even when an existing tagged instance is
			// reused.
			task.setContext(getActivity());
			ft.replace(R.id.collegeFrame, task,"task");
			ft.commit();
		}
		if(index==3)
		{
			Fragment cf=getFragmentManager().findFragmentByTag("union");
			union=cf==null?new CollegeUnionFragment():(CollegeUnionFragment)cf;
			union.setContext(getActivity());
			ft.replace(R.id.collegeFrame, union,"union");
			ft.commit();
		}
		if(index==4)
		{
			Fragment cf=getFragmentManager().findFragmentByTag("teamManager");
			if(cf==null)
			{
				// Context and user are set only on a new instance; a reused one keeps what it was
				// given when it was created.
				teamManager=new TeamManagerFragment();
				teamManager.setContext(mContext);
				teamManager.setUser();
			}
			else
			{
				teamManager=(TeamManagerFragment)cf;
			}
			ft.replace(R.id.collegeFrame, teamManager,"teamManager");
			ft.commit();
		}
	}



	private void initStep()
	{
		SharedPreferences shareInfo=getActivity().getSharedPreferences("qiketangconfig", Context.MODE_PRIVATE);
		// -1 means no step has been saved yet. WelcomeFragment writes 1 and EntranceFragment
		// writes 2.
		candystep=shareInfo.getInt("candystep", -1);		
		// With no level yet, any progress on the introduction or exam gives step 1. Otherwise a
		// saved 1 is kept, so a user who pressed the welcome button stays on entrance, and -1 or
		// any other value becomes 0.
		if(SystemSetting.CURRENT_USER.getUserUlevel().equals(""))
		{
			if(SystemSetting.CURRENT_USER.isUserDoExam()||SystemSetting.CURRENT_USER.isUserIntroduce())
			{
				candystep=1;
			}
			else
			{
				if(candystep!=1)
				{
					candystep=0;
				}
			}
		}
		else
		{
			// With a level but no first child the step is 2. With a first child it is 3, except
			// that a saved 4 is kept when a third child exists and has a non-empty level.
			if(SystemSetting.CURRENT_USER.getChildA()==null)
			{
				if(candystep!=2)
				{
					candystep=2;
				}
			}
			else
			{
				if(SystemSetting.CURRENT_USER.getChildC()!=null)
				{
					if(SystemSetting.CURRENT_USER.getChildC().getUserUlevel()!=null)
					{
						if(!SystemSetting.CURRENT_USER.getChildC().getUserUlevel().equals(""))
						{
							if(candystep!=4)
							{
								candystep=3;
							}
						}
						else
						{
							if(candystep!=3)
							{
								candystep=3;
							}
						}
					}
					else
					{
						if(candystep!=3)
						{
							candystep=3;
						}
					}
				}
				else
				{
					if(candystep!=3)
					{
						candystep=3;
					}
				}
			}
		}
		
		Toast.makeText(getActivity(), "candystep"+candystep, Toast.LENGTH_SHORT).show();
		setCurrentSetp(candystep);
	}
	public void setCurrentSetp(int step)
	{
		// Stores the step before switching so candystep matches the index just requested.
		candystep=step;
		setCurrentItem(step);
	}
	WelcomeFragment welcome;
	EntranceFragment entrance;
	CollegeTaskFragment task;
	CollegeUnionFragment union;
	TeamManagerFragment teamManager;
	private View view;
	int currentlevel=0;
	int candystep=0;
	public boolean getUsered=false;
	private Context mContext;
	private void getUserUmbrella()
	{
		AsyncSocketClient client=new AsyncSocketClient();
		String msg[]={"comapi",""};
		// The request carries only the user id. The reply's message object holds the user and a
		// nested childs array.
		msg[1]="{'t':2013,'c':[{'userid':'" + SystemSetting.USERID + "'}]}";
		client.execute(msg);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler()
		{

			@Override
			public void onSuccess(int statusCode, String content)
			{
				try
				{
					JSONObject json = new JSONObject(content);
					int errocode = json.getInt("status");
					try
					{
						// Any status other than 0 is ignored, leaving getUsered false and the
						// frame unchanged.
						if (errocode == 0)
						{
							JSONObject jo = json.getJSONObject("message");
							JSONObject joback = jo.getJSONObject("user");
							getUserFromJson(joback,SystemSetting.CURRENT_USER);
							JSONArray joList=jo.getJSONArray("childs");
							// The three child slots and their ids are cleared first, so children
							// from an earlier fetch do not remain when fewer come back.
							SystemSetting.CURRENT_USER.setChildA(null);
							SystemSetting.CURRENT_USER.setChildB(null);
							SystemSetting.CURRENT_USER.setChildC(null);
							SystemSetting.CURRENT_USER.setChildAId("");
							SystemSetting.CURRENT_USER.setChildBId("");
							SystemSetting.CURRENT_USER.setChildCId("");
							// Position decides the slot at both levels: entries 0, 1 and 2 fill A,
							// B and C. Later entries are parsed but not stored.
							for(int i=0;i<joList.length();i++)
							{
								joback=joList.getJSONObject(i);
								UserInfo user=getUserFromJson(joback);
								JSONArray joChilderList=joback.getJSONArray("childs");	
								for(int j=0;j<joChilderList.length();j++)
								{
									joback=joChilderList.getJSONObject(j); 
									UserInfo childerUser=getUserFromJson(joback);
									if(j==0)
									{
										user.setChildA(childerUser);
										user.setChildAId(childerUser.getUserId());
									}
									else if(j==1)
									{
										user.setChildB(childerUser);
										user.setChildBId(childerUser.getUserId());
									}
									else if(j==2)
									{
										user.setChildC(childerUser);
										user.setChildCId(childerUser.getUserId());
									}
								}
								if(i==0)
								{
									SystemSetting.CURRENT_USER.setChildA(user);
									SystemSetting.CURRENT_USER.setChildAId(user.getUserId());
								}
								else if(i==1)
								{
									SystemSetting.CURRENT_USER.setChildB(user);
									SystemSetting.CURRENT_USER.setChildBId(user.getUserId());
								}
								else if(i==2)
								{
									SystemSetting.CURRENT_USER.setChildC(user);
									SystemSetting.CURRENT_USER.setChildCId(user.getUserId());
								}
							
							}
							// Saves the refreshed user, then marks the fetch as done and computes
							// the step from the new data.
							UserDAO uDAO = new UserDAO(FragmentCollege.this.getActivity());
							uDAO.saveUser(SystemSetting.CURRENT_USER);
							getUsered=true;
							initStep();
        
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();

					}

				} catch (Exception e)
				{
					e.printStackTrace();

				}
			}
			
			// Failure does nothing: getUsered stays false and the frame keeps its current child.
			@Override
			public void onFailure(int statusCode, Throwable error)
			{
				
			}
		});
	}
	/**
	 * Builds a new UserInfo from one node. If a key is missing, fields set before it are kept, the
	 * rest stay at their defaults, and the partial user is still returned.
	 */
	private UserInfo getUserFromJson(JSONObject cUser)
	{
		UserInfo user=new UserInfo();
		try
		{
			Log.i("cUser", cUser.toString());
			user.setUserName(cUser.getString("userName"));
			user.setUserId(cUser.getString("userId"));
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			Log.i("lelvel", cUser.getString("userLevel"));
			user.setUserStep(cUser.getInt("vipstep"));
			user.setUserLogo(cUser.getString("image"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return user;
	}
	/**
	 * Updates only count, level and income on an existing user, leaving name, id, logo and step as
	 * they were. A missing key stops the updates at that point.
	 */
	private void getUserFromJson(JSONObject cUser,UserInfo user)
	{
		try
		{
			user.setUserUCount(cUser.getInt("childCount"));
			user.setUserUlevel(cUser.getString("userLevel"));
			user.setUserIncomeUmbrellaTotal(cUser.getInt("userIncomeUm"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (null != this.getActivity())
		{
			if (Activity.RESULT_OK == resultCode)
			{
				String action = data.getStringExtra("ACTION");
				if (action != null)
				{
					// getUsered is not reset here, so once a fetch has succeeded, the step is
					// recomputed from the cached user without a new request.
					if (action.equals("LOGIN_STATUS_CHANGE"))
					{
						getstep();
					}
				}
			}
			
		}
	}
}
