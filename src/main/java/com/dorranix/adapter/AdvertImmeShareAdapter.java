/*
 * Adapter for a list of share entries, each a map holding an "advert" Advert and an optional
 * "selected" Boolean. Rows show the advert name, a combined share income and the logo. In normal
 * mode a share button posts a Message to the handler given to setMainHandler. After
 * setOnEdit(true) the button is hidden and a checkbox writes the row's choice back into its map,
 * which the caller reads through shareList, the same list object it passed in.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.HttpImageCache;
import com.dorranix.pojo.Advert;
import com.dorranix.util.SystemSetting;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class AdvertImmeShareAdapter extends BaseAdapter {

	private Handler mainHandler = null;
	int MSG ;
	private boolean isEditable =false;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Public and not copied, so the owner can read the "selected" values that the checkboxes write
	 * into these maps.
	 */
	public List<Map<String,Object>> shareList;
	
	public AdvertImmeShareAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setShareList(List<Map<String,Object>> array) {
		shareList = array;
	}
	
	public void setMainHandler(Handler handler,int msg){
		mainHandler = handler;
		MSG = msg;
	}
	
	/**
	 * Takes effect only on rows bound afterwards, so the caller needs notifyDataSetChanged to
	 * switch rows already on screen.
	 */
	public void setOnEdit(boolean iseditable){
		this.isEditable = iseditable;
		
	}

	@Override
	public int getCount() {
		return shareList.size();
	}

	@Override
	public Object getItem(int position) {
		return shareList.get(position);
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
			 viewHolder.ckSelect =(CheckBox)convertView.findViewById(R.id.ckSelect);
			 convertView.setTag(viewHolder);
		 }else{
			 viewHolder = (ViewHolder)convertView.getTag(); 
		 }

		 try{
			 final Map<String,Object> result = shareList.get(position);
			 final Advert advert = (Advert)result.get("advert");
				  viewHolder.advertName.setText(advert.getAdvert_name());
				  // The displayed maximum combines the advert's share income and share-click
				  // income.
				  viewHolder.advertCount.setText("分享应用，最高可获得"+(advert.getAdvert_share_income()+advert.getAdvert_share_click_income())+"块糖");
				  String logo = advert.getAdvert_logo();
				  if(!TextUtils.isEmpty(logo)){
					  // Same file-name rule as in the other adapters: the text after the last
					  // slash is appended to the image base URL.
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
							// The advert is looked up again from shareList at click time, and
							// unlike the other adapters no action string is added to the Bundle.
							Advert advert = (Advert)shareList.get(position).get("advert");
							bund.putSerializable("advert", advert);
							message.setData(bund);
							message.sendToTarget();
						}
					});
				  
				  // A new listener is set on every bind so a recycled checkbox writes into the
				  // current row's map, and the box shows that map's "selected" value.
				  viewHolder.ckSelect.setOnCheckedChangeListener(null);
				  // Boolean.TRUE.equals treats a missing or null "selected" value as unchecked.
				  viewHolder.ckSelect.setChecked(Boolean.TRUE.equals(result.get("selected")));
				  viewHolder.ckSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
						result.put("selected", ischeck);
					}
				});
				  // Both visibilities are set in each branch because a recycled row may come from
				  // the other mode.
				  if(isEditable){
					  viewHolder.btgetIn.setVisibility(View.GONE);
					  viewHolder.ckSelect.setVisibility(View.VISIBLE);
				  }else{
					  viewHolder.btgetIn.setVisibility(View.VISIBLE);
					  viewHolder.ckSelect.setVisibility(View.GONE);
				  }
				
			  
		 }catch(Exception ex){
			 // Any binding error is caught and the row is returned as far as it was bound.
			 ex.fillInStackTrace();
		 }
		 
		return convertView;
	}
	
	static class ViewHolder {
		public ImageView advertLogo;
		public TextView advertName;
		public TextView advertCount;
		public TextView btgetIn;
		public CheckBox ckSelect;
	}

}
