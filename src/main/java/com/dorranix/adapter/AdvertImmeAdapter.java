/*
 * One adapter renders three kinds of rows, chosen by mShowtype: 1 binds Advert entries with
 * sign-up incomes, 2 binds Advert entries for sharing, and 3 binds task maps from taskList.
 * Callers set the data with setAdvertReulstArray or setTask, which also set the mode. They call
 * setSignupList for mode 1 and setMainHandler before any row button is pressed. Row buttons do no
 * work themselves; each sends a Message with the stored MSG code and a Bundle naming the action,
 * and the handler's owner decides what happens.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.pojo.AppSignup;
import com.dorranix.util.SystemSetting;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class AdvertImmeAdapter extends BaseAdapter {

	/**
	 * These strings go into the "action" key of each button's Bundle so the receiving handler can
	 * tell the row kinds apart.
	 */
	public static final String ACTIOIN_SIGNUP ="ACTIOIN_SIGN_UP";
	public static final String ACTIOIN_SHARE  ="ACTIOIN_SHARE";
	public static final String ACTIOIN_TASK ="ACTIOIN_DO_TASK";
	private Handler mainHandler = null;
	/**
	 * The message code passed to setMainHandler; every button click obtains its Message with this
	 * value.
	 */
	int MSG ;
	private Context context;
	private LayoutInflater inflater;
	private List<Advert> advertList;
	private List<Map<String,Object>> taskList;
	/**
	 * Sign-up records keyed by advert id; mode 1 rows look up their record here both when binding
	 * and when clicked.
	 */
	private Map<String,AppSignup> mSignuplist;
	private int mShowtype;
	public AdvertImmeAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setAdvertReulstArray(List<Advert> array,int showtype) {
		advertList = array;
		this.mShowtype = showtype;
	}
	
	public void setTask(List<Map<String,Object>> array,int showtype) {
		taskList = array;
		this.mShowtype = showtype;
	}
	
	
	public void setSignupList(Map<String,AppSignup> signuplist){
		
		mSignuplist = signuplist;
	}
	
	public void setMainHandler(Handler handler,int msg){
		mainHandler = handler;
		MSG = msg;
	}

	@Override
	public int getCount() {
		// Mode 3 counts taskList and every other mode counts advertList, so the list for the
		// current mode must be set before the view asks for rows.
		return mShowtype==3 ? taskList.size(): advertList.size();
	}

	@Override
	public Object getItem(int position) {
		return mShowtype==3?taskList.get(position):advertList.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		 ViewHolder viewHolder;
		 if(convertView ==null){
			 convertView = inflater.inflate(R.layout.item_income_detail_imme, null);
			 viewHolder = new ViewHolder();
			 viewHolder.advertLogo = (ImageView)convertView.findViewById(R.id.item_logo);
			 viewHolder.advertName =(TextView)convertView.findViewById(R.id.item_advert_name);
			 viewHolder.advertCount = (TextView)convertView.findViewById(R.id.item_advert_count);
			 viewHolder.btgetIn =(TextView)convertView.findViewById(R.id.btgetIn);
			 convertView.setTag(viewHolder);
		 }else{
			 viewHolder = (ViewHolder)convertView.getTag(); 
		 }

		 try{
			 if(mShowtype ==1){
				 final Advert result = advertList.get(position);
				  viewHolder.advertName.setText(result.getAdvert_name());
				  AppSignup signup = mSignuplist.get(result.getAdvert_id());
				  // The sign-up source picks the income shown and is stored on the Advert with
				  // setFrom. Source 2 shows the sign-up income and marks from 2; any other source
				  // shows the sign-up task income and marks from 1.
				  if(signup.getSignfrom()==2){
					  result.setFrom(2);
					  viewHolder.advertCount.setText("收益："+result.getAdvert_signup_income()+"块糖");
				  }else{
					  result.setFrom(1);
					  viewHolder.advertCount.setText("收益："+result.getAdvert_signup_taks_income()+"块糖");
				  }
				  String logo = result.getAdvert_logo();
				  if(!TextUtils.isEmpty(logo)){
					  String localFileName = logo.substring(logo.lastIndexOf("/")+1);
					  HttpImageCache image = new HttpImageCache( context,SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);
					  image.into(viewHolder.advertLogo);
				  }else{
					  viewHolder.advertLogo.setImageDrawable(null);
				  }
				  
				  viewHolder.btgetIn.setText(context.getString(R.string.app_advert_open));
				  viewHolder.btgetIn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Message message = mainHandler.obtainMessage(MSG);
							Bundle bund = new Bundle();
							// The record is fetched again at click time, so the contents of
							// mSignuplist at that moment are what gets sent.
							AppSignup sigup = mSignuplist.get(result.getAdvert_id());
							bund.putString("action", ACTIOIN_SIGNUP);
							bund.putSerializable("sigup", sigup);
							message.setData(bund);
							message.sendToTarget();
						}
					});
			 }
			 
			 
			 
			 if(mShowtype ==2){
				 final Advert result = advertList.get(position);
				  viewHolder.advertName.setText(result.getAdvert_name());
				  viewHolder.advertCount.setText("分享应用，最高可获得"+result.getAdvert_share_income()+"块糖");
				  String logo = result.getAdvert_logo();
				  if(!TextUtils.isEmpty(logo)){
					  String localFileName = logo.substring(logo.lastIndexOf("/")+1);
					  HttpImageCache image = new HttpImageCache( context,SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);
					  image.into(viewHolder.advertLogo);
				  }else{
					  viewHolder.advertLogo.setImageDrawable(null);
				  }
				  
				  viewHolder.btgetIn.setText("分享");
				  viewHolder.btgetIn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Message message = mainHandler.obtainMessage(MSG);
							Bundle bund = new Bundle();
							// The advert is read from advertList by position at click time, not
							// the one captured at bind time.
							Advert advert = advertList.get(position);
							bund.putString("action", ACTIOIN_SHARE);
							bund.putSerializable("advert", advert);
							message.setData(bund);
							message.sendToTarget();
						}
					});
			 }
			 
			 if(mShowtype ==3){
				 Map<String,Object>  result = taskList.get(position);
				 viewHolder.advertName.setText(result.get("taskname").toString());
				 viewHolder.advertCount.setText("收益"+result.get("taskincome")+"块糖");
				 // Task maps must hold an Integer "icon" drawable resource and an Integer
				 // "tasktype"; a missing key or other type throws and ends in the catch below.
				 int logoid = (Integer)result.get("icon");
				 viewHolder.advertLogo.setImageResource(logoid);
				 int tasktype = (Integer)result.get("tasktype");
				 viewHolder.btgetIn.setText("进入");
				 // Type 1 always gets the available background, type 2 follows the user's
				 // isUserIntroduce flag and type 3 follows isUserDoExam. Only the background
				 // differs; the button still sends its message in every case.
				 if(tasktype == 1){
					 viewHolder.btgetIn.setBackgroundResource(R.drawable.bg_button_imme_can);
				 }
				 if(tasktype == 2){
					 viewHolder.btgetIn.setText("进入");
					 if(SystemSetting.CURRENT_USER.isUserIntroduce()){
						 viewHolder.btgetIn.setBackgroundResource(R.drawable.bg_button_imme_can); 
					 }else{
						 viewHolder.btgetIn.setBackgroundResource(R.drawable.bg_button_imme_cant); 
					 }
					 
				 }
				 if(tasktype == 3){
					 if(!SystemSetting.CURRENT_USER.isUserDoExam()){
						viewHolder.btgetIn.setBackgroundResource(R.drawable.bg_button_imme_cant); 
					 }else{
						 viewHolder.btgetIn.setBackgroundResource(R.drawable.bg_button_imme_can); 
					 }
				 }
				viewHolder.btgetIn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Message message = mainHandler.obtainMessage(MSG);
						Bundle bund = new Bundle();
						bund.putString("action", ACTIOIN_TASK);
						// Only the task type is sent, so the handler has to map it back to the
						// task.
						bund.putInt("tasktype", tasktype);
						message.setData(bund);
						message.sendToTarget();
						
					}
				});
			 }
			  
			  
		 }catch(Exception ex){
			 // Binding errors are caught, so the row is returned as far as it got.
			 ex.fillInStackTrace();
		 }
		 
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertCount;
		public TextView btgetIn;
	}

}
