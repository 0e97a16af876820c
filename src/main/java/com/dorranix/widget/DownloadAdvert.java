/*
 * Shows a downloadable-app advert: title, recommendation text, logo, introduction, a numbered list
 * of task steps and two detail images. Callers fill it with initAdvertBaseInfo after inflation.
 * Each image URL is rebuilt from the file name after its last slash, joined to
 * SystemSetting.SERVICE_ALIYUN_IMAGE_URL and loaded through HttpImageCache. Tapping either detail
 * image sends message 0 to the handler given via setMainHandler, if one is set.
 */
package com.dorranix.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemSetting;

public class DownloadAdvert extends LinearLayout implements  View.OnClickListener{
	private TextView advert_title;
	private TextView advert_tuijian;
	private ImageView advert_logo;
	private LinearLayout advert_download_specification;
	private LinearLayout advert_download_images;
	private TextView advert_download_app_introduction;
	/**
	 * Receiver of click messages; while null, taps do nothing.
	 */
	private Handler mainHandler = null;
	ImageView adImageView1;
	ImageView adImageView2;
	
	public DownloadAdvert(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		mInflater.inflate(R.layout.item_advert_download, this);
		
		advert_title = (TextView)findViewById(R.id.advert_download_title);		
		advert_tuijian = (TextView)findViewById(R.id.advert_download_tuijian);		
		advert_logo = (ImageView)findViewById(R.id.advert_download_logo);		
		advert_download_specification = (LinearLayout)findViewById(R.id.advert_download_task_specification);	
		advert_download_images = (LinearLayout)findViewById(R.id.advert_download_soft_images);	
		advert_download_app_introduction = (TextView)findViewById(R.id.advert_download_app_introduction);
		
		adImageView1 = (ImageView)findViewById(R.id.advert_detail_image1);		
		adImageView2 = (ImageView)findViewById(R.id.advert_detail_image2);		
		
		adImageView1.setOnClickListener(this);
		adImageView2.setOnClickListener(this);

	}
	
	public void initAdvertBaseInfo(Advert advert){
		advert_title.setText(advert.getAdvert_name());	
		advert_tuijian.setText(advert.getAdvert_tuijian());
		
		// Keeps only the part after the last slash, so a logo path a/b/logo.png loads as the base
		// URL plus logo.png; a path with no slash is used whole.
		String localFileName = advert.getAdvert_logo().substring(advert.getAdvert_logo().lastIndexOf("/")+1);
		HttpImageCache image = new HttpImageCache(this.getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);
		image.into(advert_logo);
		
		advert_download_app_introduction.setText(advert.getAdvert_introduction());
		
		String spatial = advert.getAdvert_download_task_specification();
		// Task steps are pipe-separated, and the pipe is escaped because split takes a regex. A
		// null field leaves any steps added earlier in place.
		if(spatial != null){
			String [] strs = spatial.split("\\|");
			initspecification(strs);
		}
		
		// The comma-separated image list must hold at least two entries for initAdvertImages.
		String [] images = advert.getAdvert_imagelist().split(",");
		initAdvertImages(images);
	}
	
	
	private void initspecification(String [] strs){
		// Clears earlier steps so repeated calls do not stack rows. Each step is numbered from 1,
		// as in 1、first step.
		advert_download_specification.removeAllViews();
		for (int i = 0; i < strs.length; i++) {
			TextView tv = new TextView(this.getContext());
			tv.setTextColor(Color.rgb(77, 77, 77));
			tv.setText(i+1+"、"+strs[i]);
			tv.setTextSize(14);			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
			lp.setMargins(0, 16, 0, 0);
			// Only rows after the first get the 16-pixel top margin, so the list starts flush with
			// its container.
			if(i > 0){
				tv.setLayoutParams(lp);	
			}
			
			advert_download_specification.addView(tv);
		}
		
	}
	
	private void initAdvertImages(String [] strs){
		// With three or more entries, the second and third fill the two image views and the first
		// is skipped; with exactly two, the first and second are used.
		if(strs.length > 2){
			String localFileName = strs[1].substring(strs[1].lastIndexOf("/")+1);
			HttpImageCache httpimage = new HttpImageCache(getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);			
			httpimage.into(adImageView1);		
			
			localFileName = strs[2].substring(strs[2].lastIndexOf("/")+1);
			HttpImageCache httpimage1 = new HttpImageCache(getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);			
			httpimage1.into(adImageView2);		
			
		}else{
			
			String localFileName = strs[0].substring(strs[0].lastIndexOf("/")+1);
			HttpImageCache httpimage = new HttpImageCache(getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);			
			httpimage.into(adImageView1);		
			
			localFileName = strs[1].substring(strs[1].lastIndexOf("/")+1);
			HttpImageCache httpimage1 = new HttpImageCache(getContext(), SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);			
			httpimage1.into(adImageView2);
		}
	}
	
	public void setMainHandler(Handler handler){
		mainHandler = handler;
	}

	@Override
	public void onClick(View view) {
		// 点击事件
		if(mainHandler != null){
			// Message 0 is sent for both images, so the receiver cannot tell which one was tapped.
			mainHandler.obtainMessage(0).sendToTarget();
		}
		
	}

}
