/*
 * Shows income rows, each a date and an income read from a String map under "DATE" and "INCOME".
 * Values are shown exactly as stored, with no prefix and no login check. setList must be called
 * before the adapter is shown, since getCount reads the list directly.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorranix.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class IncomeItemAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Holds the caller's list itself, not a copy.
	 */
	ArrayList<HashMap<String, String>> contents;

    public void setList(ArrayList<HashMap<String, String>> mContent) {
		this.contents = mContent;
	}

	public IncomeItemAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
    public int getCount() {
        // This throws if setList has not been called with a non-null list.
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // A row is inflated only when no recycled row is given, and its holder is kept as the
            // tag for reuse.
            convertView = this.inflater.inflate(R.layout.item_iclist_list1,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_date);
            viewHolder.incomeView = (TextView) convertView.findViewById(R.id.item_income);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            HashMap<String,String> result = contents.get(position);
            viewHolder.dateView.setText(result.get("DATE"));
            // A missing key makes get return null, so that text view is left empty.
            viewHolder.incomeView.setText(result.get("INCOME"));
        } catch (Exception e) {
            // The exception is not logged, and the partly bound row is still returned.
            e.fillInStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        public TextView dateView;
        public TextView incomeView;
    }

}
