// Stand-in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent. The app's one conversation
// lives in memory for the life of the process.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private static final Conversation sDefaultConversation = new Conversation();

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		return sDefaultConversation;
	}
}
