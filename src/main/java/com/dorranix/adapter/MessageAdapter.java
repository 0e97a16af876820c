/*
 * Binds a list of SerializableMap message records to list rows, reusing inflated rows through a
 * ViewHolder stored as the view tag. getView reads each record's map by key to fill the title, a
 * reformatted date, the content, the expand and delete state and the read marker. It also wires
 * the row's delete text to deleteMessage. deleteMessage sends a request through AsyncSocketClient
 * and, when the JSON reply has status 0, removes that record from the same list that getCount and
 * getView read, then refreshes the list.
 */
package com.dorranix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.R;
import com.dorranix.http.AsyncSocketClient;
import com.dorranix.pojo.SerializableMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 消息列表适配器
 * @ClassName: MessageAdapter
 */
@SuppressLint("InflateParams")
public class MessageAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	ViewHolder viewHolder;
	private Context context;
	// 消息结果列表
	private List<SerializableMap> messageList = new ArrayList<SerializableMap>();

	public MessageAdapter(Context context)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Stores the caller's list object itself, so removals made in deleteMessage also change the
	 * caller's list; no notifyDataSetChanged is called here.
	 */
	public void setAdvertReulstArray(List<SerializableMap> array)
	{
		messageList = array;
	}

	@Override
	public int getCount()
	{
		return messageList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// Inflate and look up child views only for a fresh row; a recycled row gets its holder
		// back from the tag set below.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_message_list, null);
			viewHolder = new ViewHolder();
			viewHolder.messageTitle = (TextView) convertView.findViewById(R.id.message_title);
			viewHolder.messageDate = (TextView) convertView.findViewById(R.id.message_date);
			viewHolder.messageContent = (TextView) convertView.findViewById(R.id.message_content);
			viewHolder.tvDeleteMsg = (TextView) convertView.findViewById(R.id.tvDeleteMsg);
			viewHolder.ivUserLogo = (ImageView) convertView.findViewById(R.id.ivUserLogo);
			viewHolder.ivMessageRead = (ImageView) convertView.findViewById(R.id.ivMessageRead);
			viewHolder.rlMessage = (RelativeLayout) convertView.findViewById(R.id.rlMessage);
			viewHolder.ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Any missing key, failed cast or unparseable date jumps to the catch, leaving the rest of
		// the row showing whatever the reused view last held.
		try
		{
			final SerializableMap result = messageList.get(position);
			String time = result.getMap().get("date").toString();
			// The stored date must match yyyy-MM-dd HH:mm:ss; it is re-rendered as month-day
			// hour:minute, dropping the year and seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

			Date date = sdf.parse(time);
			sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
			String strDate = sdf.format(date);

			viewHolder.messageTitle.setText(result.getMap().get("title").toString());
			viewHolder.messageDate.setText(strDate);
			viewHolder.messageContent.setText(result.getMap().get("content").toString());
			// Unboxing requires "delete" and "expand" to hold Boolean values; a null value throws
			// here.
			boolean delete = (Boolean) result.getMap().get("delete");
			boolean expand = (Boolean) result.getMap().get("expand");
			if (expand)
			{
				viewHolder.messageContent.setSingleLine(false);
				viewHolder.ivExpand.setImageResource(R.drawable.icon_message_up);
			}
			else
			{
				viewHolder.messageContent.setSingleLine(true);
				viewHolder.ivExpand.setImageResource(R.drawable.icon_message_down);
				// Delete-text visibility is set only in this collapsed branch, so an expanded row
				// keeps whatever visibility its view had before.
				if (delete)
				{
					viewHolder.tvDeleteMsg.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.tvDeleteMsg.setVisibility(View.GONE);
				}
			}

			// Status "1" hides the marker with INVISIBLE, which keeps its space so the row layout
			// does not shift.
			if (result.getMap().get("status").toString().equals("1"))
			{
				viewHolder.ivMessageRead.setVisibility(View.INVISIBLE);
			}
			else
			{
				viewHolder.ivMessageRead.setVisibility(View.VISIBLE);
			}
			// A new listener on each bind captures this position's record, so a recycled row never
			// deletes the record it showed earlier.
			viewHolder.tvDeleteMsg.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					deleteMessage(result);

				}
			});

		}
		catch (Exception e)
		{
			e.fillInStackTrace();
		}
		return convertView;
	}

	static class ViewHolder
	{
		/** 消息标题 */
		public TextView messageTitle;
		/** 消息内容 */
		public TextView messageContent;
		/** 消息日期 */
		public TextView messageDate;
		/** 用户图标 */
		public ImageView ivUserLogo;
		/** Item布局 */
		public RelativeLayout rlMessage;
		/** 删除消息文本 */
		public TextView tvDeleteMsg;
		/** 消息是否已读图标 */
		public ImageView ivMessageRead;
		/** 展开收起按钮 */
		public ImageView ivExpand;
	}

	private void deleteMessage(final SerializableMap map)
	{

		String[] params = new String[2];
		params[0] = "comapi";
		// The request body carries the record's "id" value as msgids, together with status 2.
		params[1] = "{'t':2011,'c':[{'msgids':'" + map.getMap().get("id").toString() + "', 'status':2}]}";

		AsyncSocketClient client = new AsyncSocketClient();
		client.execute(params);
		client.setResponseHandler(new AsyncSocketClient.HttpResponseHandler()
		{

			@Override
			public void onFailure(int statusCode, Throwable error)
			{
			}

			@Override
			public void onSuccess(int statusCode, String content)
			{
				try
				{
					JSONObject result = new JSONObject(content);
					if (result.getInt("status") == 0)
					{
						// Removal is by record object inside the callback, so the right record
						// goes even if positions changed meanwhile; on failure or a non-zero
						// status the list stays as it was.
						messageList.remove(map);
						notifyDataSetChanged();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

		});
	}
}
