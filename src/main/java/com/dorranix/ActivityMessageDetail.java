/*
 * Shows one message's title, date and content, read from a SerializableMap in the launching
 * intent's "message" extra. Pressing the title bar's left button finishes the activity, and both
 * right-side callbacks do nothing.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dorranix.pojo.SerializableMap;
import com.dorranix.widget.TitleBarOld;

public class ActivityMessageDetail extends Activity implements TitleBarOld.IXTitleBarListener {

    private final static String TAG = "ActivityMessageHome";

    TextView titleView;
    TextView dateView;
    TextView fromView;
    TextView contentView;
    TitleBarOld title;

    SerializableMap message;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        // If the intent carries no extras, getExtras returns null and this line throws a
        // NullPointerException.
        message = (SerializableMap) getIntent().getExtras().getSerializable("message");

        title = (TitleBarOld) findViewById(R.id.layout_titlebar);
        title.showTitle("消息详情");
        title.showLeftButton("返回", R.drawable.title_return, 1);

        title.setXTitleBarListener(this);

        this.initView();
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.message_detail_tile);
        dateView = (TextView) findViewById(R.id.message_detail_date);
        contentView = (TextView) findViewById(R.id.message_detail_content);

        // The map needs "title", "date" and "content" entries; if any is missing, calling toString
        // on it throws a NullPointerException.
        titleView.setText(message.getMap().get("title")
                .toString());
        dateView.setText(message.getMap().get("date")
                .toString());
        contentView.setText(message.getMap().get("content")
                .toString());

    }

    @Override
    public void onLeftButtonClick() {
        finish();
    }

    @Override
    public void onRightButtonClick() {

    }

	@Override
	public void onRightViewClick() {
		
	}

}
