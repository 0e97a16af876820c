/*
 * List adapter that shows one row per AdvertResult, with its name, an income line and a logo
 * fetched through HttpImageCache. The caller supplies the list with setAdvertReulstArray. getView
 * inflates a row once, caches its views in a ViewHolder tag, and rebinds recycled rows on each
 * call.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.AdvertResult;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AdverShareAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	
	private List<AdvertResult> advertList = new ArrayList<AdvertResult>();
	
	public AdverShareAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	
	
	/**
	 * Keeps the caller's list object rather than a copy, so later changes to it show after
	 * notifyDataSetChanged; the default is an empty list, giving a count of 0.
	 */
	public void setAdvertReulstArray(List<AdvertResult> array){
		advertList = array;
	}

	@Override
	public int getCount() {
		return advertList.size();
	}

	@Override
	public Object getItem(int position) {
		return advertList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	ViewHolder viewHolder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		 ViewHolder viewHolder;
		 if(convertView ==null){
			 convertView = inflater.inflate(R.layout.item_income_share, null);
			 viewHolder = new ViewHolder();
			 viewHolder.advertLogo = (ImageView)convertView.findViewById(R.id.item_logo);
			 viewHolder.advertName =(TextView)convertView.findViewById(R.id.item_advert_name);
			 viewHolder.advertIncome = (TextView)convertView.findViewById(R.id.item_advert_income);
			 convertView.setTag(viewHolder);
		 }else{
			 viewHolder = (ViewHolder)convertView.getTag(); 
		 }

		 try{
			 AdvertResult result = advertList.get(position);
			  viewHolder.advertName.setText(result.getAdvert_name());
			  viewHolder.advertIncome.setText("收益："+result.getAdvert_income()+"块糖");
			  String logo = result.getAdvert_small_logo();
			  // With an empty logo the ImageView is cleared, so a recycled row does not keep its
			  // previous image.
			  if(!TextUtils.isEmpty(logo)){
				  // Only the part after the last slash is kept and appended to the image base URL.
				  // For "img/ad/x.png" that is "x.png"; a logo with no slash is used whole,
				  // because lastIndexOf gives -1 and the start becomes 0.
				  String localFileName = logo.substring(logo.lastIndexOf("/")+1);
				  HttpImageCache image = new HttpImageCache( context,SystemSetting.SERVICE_ALIYUN_IMAGE_URL+localFileName);
				  image.into(viewHolder.advertLogo);
			  }else{
				  viewHolder.advertLogo.setImageDrawable(null);
			  }
			 
		 }catch(Exception ex){
			 // Any exception while binding is caught here, so the row is still returned with
			 // whatever was bound before the failure.
			 ex.fillInStackTrace();
		 }
		 
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertIncome;
	}

}
