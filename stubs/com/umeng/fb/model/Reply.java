// Stand-in for the Umeng feedback SDK's com.umeng.fb.model.Reply (one message of a feedback
// conversation; type "user_reply" or "dev_reply").
package com.umeng.fb.model;

public class Reply {
	public static final String TYPE_USER_REPLY = "user_reply";

	public String content;
	public String reply_id;
	public String type;
	public long created_at;

	public Reply(String content, String reply_id, String type, long created_at) {
		this.content = content;
		this.reply_id = reply_id;
		this.type = type;
		this.created_at = created_at;
	}
}
