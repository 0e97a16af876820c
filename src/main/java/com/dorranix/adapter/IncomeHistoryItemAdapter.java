/*
 * Shows income history rows, each a time and an income taken from a String map. The income is
 * shown with a leading "+" only while SystemSetting.loginStatus is true. Otherwise every row shows
 * "+0" whatever the data holds. setList must be called before the adapter is shown, because
 * getCount reads the list directly.
 */
package com.dorranix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.util.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;

public class IncomeHistoryItemAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Each map is read under the keys "TIME" and "INCOME". A missing INCOME key gives null, and
     * concatenation turns that into "+null".
     */
    ArrayList<HashMap<String,String>> contents;
    public void setList(ArrayList<HashMap<String,String>>mContent)
    {
        this.contents = mContent;
    }

    public IncomeHistoryItemAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_history_list,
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
            viewHolder.dateView.setText(result.get("TIME"));
            // The global flag is read at bind time, so a login change only shows on rows bound
            // after it.
            if (SystemSetting.loginStatus) {
                // For example, an INCOME of "12" is shown as "+12".
                viewHolder.incomeView.setText("+" + result.get("INCOME"));
            } else {
                viewHolder.incomeView.setText("+0");
            }
        } catch (Exception e) {
            // Nothing is logged; the row is returned with whatever was set before the failure.
            e.fillInStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        public TextView dateView;
        public TextView incomeView;
    }
}
