/*
 * Shows the signed-in user's notification list, fetched from the server through AsyncSocketClient
 * and rendered by MessageAdapter from a list of SerializableMap rows. Every row carries display
 * fields plus "expand" and "delete" flags, which the item click and horizontal-swipe handlers
 * toggle before asking the adapter to redraw. Tapping an unread row (status "0") sends a mark-read
 * request, and the row only opens once the server answers. The title bar's right button opens a
 * bottom popup that clears every loaded message in one request. The shared
 * SystemSetting.hasNewMessage flag is recomputed after each mark-read and cleared after a
 * delete-all.
 */
package com.dorranix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorranix.adapter.MessageAdapter;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.layout.TitleBar;
import com.dorranix.pojo.SerializableMap;
import com.dorranix.util.SystemInfo;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class ActivityMessageHome extends Activity implements TitleBar.TitleBarListener,View.OnTouchListener
{
	private final static String TAG = "ActivityMessageHome";
	ActivityMessageHome messageHomeView;
	ListView messageList;
	/**
	 * Rows backing the adapter; initData replaces this reference with a freshly built list, so the
	 * adapter has to be handed the new one.
	 */
	ArrayList<SerializableMap> contents;
	MessageAdapter mAdapter;
	TitleBar tbTitle;
	TextView mdateView;
	/**
	 * Confirmation popup for delete-all; it is rebuilt on every open and referenced by the button
	 * handlers to dismiss it.
	 */
	PopupWindow popupWindow;
	int screenWidth;
	View vwBlackScreen;
	/**
	 * Scratch values reused for each message while initData parses the server reply.
	 */
	String wd_msgfrom;
	String withd_content;
	String withdr_status;
	String withdr_icome;
	String withdr_date;
	String wd_content;
	private String advert_date = "";
	/**
	 * Row map of the last tapped item; setMsgRead copies it into a final local before its request
	 * runs.
	 */
	private Map<String, Object> selmessage;
	/**
	 * Touch-down coordinates, kept between the ACTION_DOWN and ACTION_UP events so onTouch can
	 * measure the swipe.
	 */
	float x;
	float y;
	float upx;
	float upy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_message);
	    initView();
	    initData();
	}

	/**
	 * Wires the list to the adapter with an empty list first, so the screen can render before
	 * initData's reply arrives.
	 */
	private void initView() 
	{
		messageList = (ListView) findViewById(R.id.message_list);
		contents = new ArrayList<SerializableMap>();
		mAdapter = new MessageAdapter(this);
		mAdapter.setAdvertReulstArray(contents);
		messageList.setAdapter(mAdapter);
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) 
			{
				
				SerializableMap smap = contents.get(position);
				selmessage= smap.getMap();

				// A row with status "0" is not opened here; setMsgRead expands it and sets status
				// "1" only after the server confirms.
				if(selmessage.get("status").toString().equals("0"))
				{
					setMsgRead(selmessage.get("id").toString());
				}
				else
				{
					// Opening or closing a read row also cancels any pending swipe-delete flag on
					// it.
					selmessage.put("delete",false);
					if((Boolean)selmessage.get("expand"))
					{
						selmessage.put("expand", false);
					}
					else
					{
						selmessage.put("expand", true);
					}
				mAdapter.notifyDataSetChanged();
					
				}
			}
			
		});
		
		// Touches go to onTouch for swipe detection, alongside the normal item click handling.
		messageList.setOnTouchListener(this);
		tbTitle = (TitleBar)this.findViewById(R.id.tbMyTitle);
		tbTitle.showTitleInfo(R.drawable.bg_button_leftarrow, null, "通知", R.drawable.bg_button_top_delete, null);
		tbTitle.setLeftButtonLayout(SystemInfo.dip2px(getApplicationContext(),13),SystemInfo.dip2px(getApplicationContext(),22));
		tbTitle.setRightButtonLayout(SystemInfo.dip2px(getApplicationContext(),20),SystemInfo.dip2px(getApplicationContext(),25));
		tbTitle.setTitleBarListener(new TitleBar.TitleBarListener(){

			@Override
			public void onLeftButtonClick() 
			{
				finish();
			}

			@Override
			public void onRightButtonClick() 
			{
				// Guarded because the delete-all handler builds an id string by trimming a
				// trailing comma, which needs at least one row.
				if(contents.size()>0)
				messageAllDelete(messageList);
				
			
			}
			
		});
		// Dimming overlay, made visible while the delete popup is open and hidden again by the
		// popup's dismiss listener.
		vwBlackScreen = (View)findViewById(R.id.vwBlackScreen);
		DisplayMetrics metrics = new DisplayMetrics();
		
		screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		
		
		
	}
	
	private void messageAllDelete(View v)
	{
		vwBlackScreen.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(  
				LinearLayout.LayoutParams.FILL_PARENT,150); 
		View layout = getLayoutInflater().inflate(R.layout.activity_message_delete,null);
		layout.setLayoutParams(layoutparam); 
		layout.findViewById(R.id.bt_delete).setOnClickListener(new View.OnClickListener() 
		{	 
			public void onClick(View v) 
			{ 
				popupWindow.dismiss();
				StringBuffer idsb = new StringBuffer();
				
				// Collects every loaded row's id followed by a comma; for ids 3 and 7 this yields
				// "3,7," and the substring below trims it to "3,7".
				for(SerializableMap message : contents)
				{
					idsb.append(message.getMap().get("id").toString()+",");
					
				}
				
				cleareMsg(idsb.toString().substring(0,idsb.toString().length()-1));
				
			} 		 
		});		 
		
		layout.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) 
			{ 
				popupWindow.dismiss();
			} 		 
		}); 
		popupWindow = new PopupWindow(layout); 
		popupWindow.setWidth(LinearLayout.LayoutParams.FILL_PARENT); 
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT); 
		popupWindow.setFocusable(true); 
		popupWindow.setOutsideTouchable(true); 
		ColorDrawable dw = new ColorDrawable(Color.argb(150, 20, 20, 20));
		popupWindow.setBackgroundDrawable(dw); 
		// 设置好参数之后再show 
		popupWindow.setFocusable(true); 
		popupWindow.update(); 
		popupWindow.setAnimationStyle(R.style.PopupAnimation); 
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// The dismiss listener hides the overlay however the popup closes: delete, cancel or an
		// outside touch.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

			public void onDismiss() {
				vwBlackScreen.setVisibility(View.GONE);
				
			}
			
		});
	}
	
	
	@Override
	public void onLeftButtonClick() 
	{
		finish();
	}

	@Override
	public void onRightButtonClick() 
	{
		
	}

	//在同一条消息上横向滑动超过一定距离时，切换该条消息的删除标记
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// A swipe counts only when the down and up points fall on the same row and are more than
		// 30 pixels apart horizontally.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			x = event.getX();
			y = event.getY();
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			upx = event.getX();
			upy = event.getY();
			// pointToPosition maps a touch point to a list row, or INVALID_POSITION when it hits
			// no row.
			int position1 = ((ListView)v).pointToPosition((int)x, (int)y);
			int position2 = ((ListView)v).pointToPosition((int)upx, (int)upy);
			if(position1 == position2 && position1 != ListView.INVALID_POSITION)
			{
				
				// Example: down at x=100 and up at x=140 gives 40 > 30, so that row's delete flag
				// flips. A second swipe flips it back.
				if(Math.abs(x-upx)>30)
				{
					SerializableMap smap = contents.get(position1);
					Map<String, Object> message = smap.getMap();
					
					boolean delflag = Boolean.parseBoolean(message.get("delete").toString());
					message.put("delete",!delflag);
					mAdapter.notifyDataSetChanged();
				}
				
			}
			
		}
		// Returning false leaves the event to the ListView, so scrolling and item clicks still
		// work.
		return false;
	}
	
	//更新列表
	@SuppressLint("SimpleDateFormat") 
	private void initData()
	{
		// Requests the current user's messages and rebuilds the row list from the "usermessage"
		// array in the reply.
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "{'t':2010,'c':[{'userid':'"+SystemSetting.USERID+"', 'status':10}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){

			public void onFailure(int code, Throwable error) 
			{
				
			}

			@Override
			public void onSuccess(int code, String result) 
			{
				try
				{
					
					JSONObject obj = new JSONObject(result);
					int status = obj.getInt("status");
					
					if(status==0)
					{
						
					JSONArray messagearray = obj.getJSONObject("message").getJSONArray("usermessage");
					
					// A new list is built rather than clearing the old one; the adapter is pointed
					// at it below.
					contents = new ArrayList<SerializableMap>();
					
				
					for(int i=0;i<messagearray.length();i++)
					{
						 JSONObject msg = messagearray.getJSONObject(i);
						 
						 wd_msgfrom = msg.getString("msgfrom");
						 withd_content = msg.getString("content");
							
							// For this sender the content is a "|"-separated triple of status,
							// amount and date, and it is rewritten into a readable sentence.
							if(wd_msgfrom.equals("10000"))
							{
								String[] strings = withd_content.split("\\|");
								withdr_status = strings[0];
								withdr_icome = strings[1];
								withdr_date = strings[2];
								// The amount is divided by 100, so "1250" becomes 12.5. Statuses
								// other than "0" or "2" keep the raw content string.
								float withdraw_income = Float.parseFloat(withdr_icome)/100;
								
								if(withdr_status.equals("0"))
								{
									withd_content = "您在 "+withdr_date+" 提现"+withdraw_income+"元成功！";
								}
								else if(withdr_status.equals("2"))
								{
									
									withd_content = "您在 "+withdr_date+" 提现"+withdraw_income+"元失败！";
								}
							
							}
						 
							SerializableMap smap = new SerializableMap();
							
							HashMap<String, Object> map =  new HashMap<String, Object>();
							map.put("title", msg.getString("name"));
							map.put("date", msg.getString("crttime"));
							map.put("status", msg.getString("status"));
							map.put("id", msg.getString("id"));
							map.put("content", withd_content);
							map.put("from", wd_msgfrom);
							map.put("expand", false);
							map.put("delete", false);
							// Screen width in pixels is stored in every row so the adapter can
							// read it.
							map.put("width", screenWidth);
							smap.setMap(map);
							contents.add(smap);
						
					}
					
					
				
					
					
					// An empty reply swaps the list for the "no message" view and leaves the
					// adapter untouched.
					if(contents.size()==0)
					{
						messageList.setVisibility(View.GONE);
						findViewById(R.id.message_nomessage).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.message_nomessage).setVisibility(View.GONE);
						messageList.setVisibility(View.VISIBLE);
					
				
					mAdapter.setAdvertReulstArray(contents);
					mAdapter.notifyDataSetChanged();
					}
					
					}
						
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			
		});
		
		
	}

	
	/**
	 * Sends the given ids with status 1. On success it marks the tapped row read and expanded,
	 * then sets hasNewMessage only if some row still has status "0".
	 */
	private void setMsgRead(String msdids)
	{
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "{'t':2011,'c':[{'msgids':'"+msdids+"', 'status':1}]}";
		// Captured now so the reply updates the row that was tapped, even if selmessage changes
		// before the response arrives.
		final Map<String, Object> message = selmessage;
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){

			public void onFailure(int code, Throwable error) 
			{
				
			}

			@Override
			public void onSuccess(int code, String result) 
			{
				try
				{
					
					JSONObject obj = new JSONObject(result);
					int status = obj.getInt("status");
					
					if(status==0)
					{
						
						message.put("expand", true);
						message.put("status", "1");
						mAdapter.notifyDataSetChanged();
						SystemSetting.hasNewMessage = false;
						
						for(SerializableMap smap : contents)
						{
							if(smap.getMap().get("status").equals("0"))
							{
								SystemSetting.hasNewMessage = true;
							}
						}
					}
						
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			
		});
		
	}
	
	/**
	 * Sends the comma-joined ids with status 2. On success it empties the list, shows the "no
	 * message" view and clears hasNewMessage.
	 */
	private void cleareMsg(String msdids)
	{
		String[] params = new String[2];
		params[0] = "comapi";
		params[1] = "{'t':2011,'c':[{'msgids':'"+msdids+"', 'status':2}]}";
		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler(){

			public void onFailure(int code, Throwable error) 
			{
				
			}

			@Override
			public void onSuccess(int code, String result) 
			{
				try
				{
					
					JSONObject obj = new JSONObject(result);
					int status = obj.getInt("status");
					
					if(status==0)
					{
						
						messageList.setVisibility(View.GONE);
						findViewById(R.id.message_nomessage).setVisibility(View.VISIBLE);
						contents.clear();
						mAdapter.notifyDataSetChanged();
						SystemSetting.hasNewMessage = false;
					}
					
						
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
			}
			
		});
		
	}

	
}
