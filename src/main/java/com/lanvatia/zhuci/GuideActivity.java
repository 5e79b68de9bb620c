/*
 * Full-screen guide step in which the whole image is the only control, and tapping it ends the
 * activity.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the guide picture over the hot words. A tap closes it with RESULT_OK and no data, which
 * tells HotWordsActivity that the guide is done.
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuci_guide);
		findViewById(R.id.mGuideImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish for the caller to receive it.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
