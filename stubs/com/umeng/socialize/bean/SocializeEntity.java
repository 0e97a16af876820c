// Stand-in for the Umeng social share SDK's com.umeng.socialize.bean.SocializeEntity
// (the share service's descriptor, handed back to SnsPostListener.onComplete).
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String mDescriptor;

	public SocializeEntity(String descriptor) {
		mDescriptor = descriptor;
	}
}
