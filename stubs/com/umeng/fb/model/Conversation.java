// Stand-in for the Umeng feedback SDK's com.umeng.fb.model.Conversation. Replies are kept in
// memory; sync hands over the user's replies not yet sent, and no developer replies (there is
// no feedback server), on the caller's thread.
package com.umeng.fb.model;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
	private final List<Reply> mReplyList = new ArrayList<Reply>();
	private final List<Reply> mUnsent = new ArrayList<Reply>();

	public void addUserReply(String content) {
		Reply reply = new Reply(content, UUID.randomUUID().toString(), Reply.TYPE_USER_REPLY,
				System.currentTimeMillis());
		mReplyList.add(reply);
		mUnsent.add(reply);
	}

	/** The live list: callers change it in place. */
	public List<Reply> getReplyList() {
		return mReplyList;
	}

	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>(mUnsent);
		mUnsent.clear();
		listener.onSendUserReply(sent);
		listener.onReceiveDevReply(new ArrayList<Reply>());
	}
}
