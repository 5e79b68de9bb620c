/*
 * Displays the static help layout for creating a topic. Its only behaviour is the back button,
 * which finishes the activity. It extends plain Activity and reports no analytics.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class HelpCreateTopicActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_create_topic);
		ImageButton mBackBtn = (ImageButton) findViewById(R.id.mBackBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
