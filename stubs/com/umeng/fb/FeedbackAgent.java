// Stand-in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent. The app's one conversation
// lives in memory for the life of the process (of its Application).
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private static Context sApplication;
	private static Conversation sDefaultConversation;

	public FeedbackAgent(Context context) {
		synchronized (FeedbackAgent.class) {
			if (sApplication != context.getApplicationContext()) {
				sApplication = context.getApplicationContext();
				sDefaultConversation = new Conversation();
			}
		}
	}

	public Conversation getDefaultConversation() {
		return sDefaultConversation;
	}
}
