/*
 * Shows payout rows with a time, an amount and a label from a String map under "TIME", "INCOME"
 * and "DONATE". When logged in, a DONATE value of "pay" selects one label text and any other value
 * selects the other. When logged out, only the amount is set, to "0". setList must be called
 * before display.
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

public class IncomeWithDrawItemAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Every map needs a "DONATE" entry while logged in; without it the equals call throws.
     */
    ArrayList<HashMap<String,String>> contents;
    public void setList(ArrayList<HashMap<String,String>> mContent)
    {
        this.contents = mContent;
    }

    public IncomeWithDrawItemAdapter(Context context) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_withdraw_list,
                    null);
            viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_date);
            viewHolder.incomeView = (TextView) convertView.findViewById(R.id.item_income);
            viewHolder.withDraw = (TextView) convertView.findViewById(R.id.tv_withdraw);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        try {
            HashMap<String,String> result = contents.get(position);
            viewHolder.dateView.setText(result.get("TIME"));
            // The global login flag is read at bind time for each row.
            if (SystemSetting.loginStatus) {
                if (result.get("DONATE").equals("pay")) {
                    viewHolder.withDraw.setText("提现 ");
                    // A space is appended to the amount, so "15" shows as "15 ".
                    viewHolder.incomeView.setText(result.get("INCOME")+" ");
                }
                else{
                    viewHolder.withDraw.setText("捐款 ");
                    viewHolder.incomeView.setText(result.get("INCOME")+" ");
                }
            } else {
                // When logged out the label view is not set, so a recycled row keeps its earlier
                // label text.
                viewHolder.incomeView.setText("0");
            }
        } catch (Exception e) {
            // Nothing is logged; after a missing DONATE key, for example, the row shows only its
            // time.
            e.fillInStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        public TextView dateView;
        public TextView incomeView;
        public TextView withDraw;
    }

}
