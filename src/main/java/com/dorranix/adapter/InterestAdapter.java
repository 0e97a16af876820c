/*
 * Shows interest tags, each a single text view styled as selected or unselected from a map holding
 * "sel" and "name". No row is reused: a new view is inflated on every call. setAdvertReulstArray
 * must be called before display, since getCount reads the list directly.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorranix.R;

import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class InterestAdapter extends BaseAdapter {


	private Context context;
	private LayoutInflater inflater;

    List<Map<String, Object>> objectList;
	
	public void setAdvertReulstArray(List<Map<String, Object>> objectList) {
		this.objectList = objectList;
	}

	public InterestAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return objectList.size();
	}

	@Override
	public Object getItem(int position) {
		return objectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call creates and binds a new row.
		View view = inflater.inflate(R.layout.item_interest, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.InterestName = (TextView) view.findViewById(R.id.interestname);
		try {
			Map<String, Object> map = objectList.get(position);
			// Boolean.parseBoolean is true only for "true" in any letter case, so a "sel" of "yes"
			// or "1" shows as unselected. A missing key throws on toString.
			boolean sel = Boolean.parseBoolean(map.get("sel").toString());
			if(sel) {
				viewHolder.InterestName.setBackgroundResource(R.drawable.bg_label_reg_sel);
				// Selected tags get the selected background and light text; unselected ones get
				// the plain background and grey text.
				viewHolder.InterestName.setTextColor(Color.rgb(248, 248, 248));
			} else {
				viewHolder.InterestName.setBackgroundResource(R.drawable.bg_label_reg);
				viewHolder.InterestName.setTextColor(Color.rgb(120, 120, 120));
			}
			String iName = map.get("name").toString();
			viewHolder.InterestName.setText(iName);
			// The tag is set only after a successful bind, so a failed row has no holder attached.
			view.setTag(viewHolder);
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		return view;
	}

	class ViewHolder {
		public TextView InterestName;
	}

}
