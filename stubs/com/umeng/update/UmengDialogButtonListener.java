// Stand-in for the Umeng update SDK's com.umeng.update.UmengDialogButtonListener (buttons of the
// update dialog; 5 = update chosen).
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
