/*
 * Shows the activity_message_delete layout and holds no other logic.
 */
package com.dorranix;

import android.app.Activity;
import android.os.Bundle;

public class ActivityMessageDelete extends Activity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_delete);
	}
}
