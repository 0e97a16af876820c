package com.dorranix.inmobi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Impressions and clicks of the InMobi native offer, each recorded as "namespace|contextCode"
 * (the same form as the advert's task specification). No InMobi SDK is at hand to send them
 * on, so they are kept here, in memory.
 */
public class NativeAdQueue {
	private static NativeAdQueue sQueue = null;

	private final List<String> mImpressions = new ArrayList<String>();
	private final List<String> mClicks = new ArrayList<String>();

	private NativeAdQueue() {
	}

	public static synchronized NativeAdQueue sharedQueue() {
		if (sQueue == null) {
			sQueue = new NativeAdQueue();
		}
		return sQueue;
	}

	/** Nothing to start: there is no InMobi SDK behind the queue. */
	public void initialize(Context context) {
	}

	/** params: extra values of the event; the callers have none (null). */
	public static void recordImpression(String namespace, String contextCode,
			Map<String, String> params) {
		NativeAdQueue queue = sharedQueue();
		synchronized (queue) {
			queue.mImpressions.add(namespace + "|" + contextCode);
		}
	}

	public static void recordClick(String namespace, String contextCode,
			Map<String, String> params) {
		NativeAdQueue queue = sharedQueue();
		synchronized (queue) {
			queue.mClicks.add(namespace + "|" + contextCode);
		}
	}

	public synchronized List<String> getImpressions() {
		return new ArrayList<String>(mImpressions);
	}

	public synchronized List<String> getClicks() {
		return new ArrayList<String>(mClicks);
	}
}
