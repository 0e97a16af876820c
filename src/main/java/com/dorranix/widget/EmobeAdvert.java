/*
 * Shows an advert with a logo, title, recommendation, introduction, numbered task steps and one
 * banner image sized to the screen. initAdvertBaseInfo fills every view from an Advert, and a tap
 * on the banner sends the message code stored by setMainHandler to its handler.
 */
package com.dorranix.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemSetting;

public class EmobeAdvert extends LinearLayout implements  View.OnClickListener{
	private TextView advert_download_title;
	private ImageView advert_logo;
	private ImageView ivAdvert;
	
	private TextView advert_download_tuijian;
	private Handler mainHandler = null;
	
	Context mContext;
	
	private int MSG;
	private TextView advert_download_app_introduction;
	/**
	 * Screen size in pixels, read once at construction; the width sizes the banner.
	 */
	int screenWidth,screenHeight;
	private LinearLayout advert_download_specification;
	
	public EmobeAdvert(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.item_advert_imobe, this);
		
		
		advert_logo = (ImageView)findViewById(R.id.advert_download_logo);
		
		ivAdvert = (ImageView) findViewById(R.id.ivAdvert);
		ivAdvert.setOnClickListener(this);
		advert_download_specification = (LinearLayout)findViewById(R.id.advert_inmobi_task_specification);	
		advert_download_app_introduction = (TextView)findViewById(R.id.advert_download_emobi_introduction);
		advert_download_tuijian = (TextView)findViewById(R.id.advert_download_tuijian);
		advert_download_title = (TextView)findViewById(R.id.advert_download_title);
		DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mContext = context;
        
	}
	
	public void initAdvertBaseInfo(Advert advert){
		// The banner URL is the third comma-separated image entry, used as given rather than
		// rebuilt from the base URL. The -1 limit keeps trailing empty fields, so a,b, yields an
		// empty third entry; the list needs at least two commas.
		String url = advert.getAdvert_imagelist().split(",", -1)[2];
		String description = advert.getAdvert_introduction();
		// The logo is rebuilt from the file name after the last slash, appended to
		// SystemSetting.SERVICE_ALIYUN_IMAGE_URL.
		String logo = SystemSetting.SERVICE_ALIYUN_IMAGE_URL + advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/")+1, advert.getAdvert_logo().length());
		
		/*************************************** 设置广告Logo ***************************************/
		HttpImageCache image_logo = new HttpImageCache(this.getContext(), logo);
		image_logo.into(advert_logo);
		
		advert_download_app_introduction.setText(description);
		
		Log.i("ViewLOGO", url);
		
		advert_download_tuijian.setText(advert.getAdvert_tuijian());
		// The task specification must be non-null here; its pipe-separated steps are split with an
		// escaped regex.
		initspecification(advert.getAdvert_download_task_specification().split("\\|"));
		
		advert_download_title.setText(advert.getAdvert_name());
		
		// An empty third entry skips loading the banner; otherwise the image is loaded through
		// intoAndResize with the screen width less 48 pixels.
		if(!url.equals("")){
			HttpImageCache image_advert = new HttpImageCache(this.getContext(), url);
			image_advert.intoAndResize(ivAdvert, screenWidth - 48);
		}
	}
	
	
	private void initspecification(String [] strs){
		// Rows are rebuilt from scratch on each call and numbered from 1, and every row, the last
		// included, gets a 16-pixel bottom margin.
		advert_download_specification.removeAllViews();
		for (int i = 0; i < strs.length; i++) {
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.parseColor("#4c4c4c"));
			tv.setText(i+1 + "、" + strs[i]);
			tv.setTextSize(12);	
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			lp.setMargins(0, 0, 0, 16);
			tv.setLayoutParams(lp);	
			advert_download_specification.addView(tv);
		}
		
	}
	
	/**
	 * msg is the what code sent on each banner tap; it stays 0 until this is called.
	 */
	public void setMainHandler(Handler handler, int msg) {
		mainHandler = handler;
		MSG = msg;
	}

	@Override
	public void onClick(View v) {
		
		if (mainHandler != null) {
			mainHandler.obtainMessage(MSG).sendToTarget();
		}
	
	}
}
