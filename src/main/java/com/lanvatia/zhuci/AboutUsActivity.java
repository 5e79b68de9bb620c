/*
 * Shows the app's about screen. onCreate inflates the layout, finds two text views and a back
 * image that closes the activity, and onStart fills both text views from HTML strings through
 * Html.fromHtml. onResume and onPause report the screen to the MobclickAgent analytics session,
 * and each call is paired with the other.
 */
package com.lanvatia.zhuci;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends NoTitleActivity {

	private TextView mContent;
	private TextView mContacts;

	private ImageView mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_about_us);

		mContent = (TextView) findViewById(R.id.mAboutUsContent);
		mContacts = (TextView) findViewById(R.id.mAboutUsContacts);
		mBackBtn = (ImageView) findViewById(R.id.mBackBtn);

		// The back image only finishes this activity and passes no result to the caller.
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The text is rebuilt in onStart, so it is set again each time the screen becomes visible.
		// The &nbsp; runs indent each paragraph, because Html.fromHtml collapses plain whitespace.
		String mStr = "<html> "
                + "<body><p>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "煮词是一款轻量、好玩的英文单词应用，在这里我们可以一起细聊单词，"
                + "像“爸爸去哪儿萌娃的英文名儿”“最奢侈品牌”“西餐菜单中的高频词”，"
                + "了解这些单词纯正、地道的发音，完整释义，以及精美图片。"
                + "</p>"
                + "<p>&nbsp;&nbsp;&nbsp;&nbsp;"
                + "你也可以通过创建自己的专题来和大家分享你的专题集，"
                + "让我们一起看好玩的专题、练地道的口语吧~</p></body> "
                + "</html>";
		// The contact block is black text for the heading lines, then two plain lines;
		// Html.fromHtml turns each br tag into a line break.
		String mContactStr = "<html> "
				+ "<body>"
                + "<font color=\"#000000\">联系我们<br/>"
                + "对我们的产品有建议、想法，欢迎联系我们！</font><br/>"
                + "QQ群：12345678<br/>"
				+ "Email:contact@vendor.example"
				+ "</body> "
				+ "</html>";
		mContent.setText(Html.fromHtml(mStr));
		mContacts.setText(Html.fromHtml(mContactStr));
	}

	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called in matching pairs so that time on this
		// screen is recorded per visit.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
