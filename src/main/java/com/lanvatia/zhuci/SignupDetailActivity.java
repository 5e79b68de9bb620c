/*
 * Shows a detail screen with an image loaded from the intent's "Url" extra and text from its
 * "Detail" extra; tapping the back image closes it.
 */
package com.lanvatia.zhuci;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;

public class SignupDetailActivity extends NoTitleActivity {

	private ImageView mBackImg;
	private ImageView mSpokenExamImage;
	private TextView mExamDetail;
	private CustomImageLoader mCustomImageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up_detail);
		
		mCustomImageLoader = new CustomImageLoader(this);
		mCustomImageLoader.setDefaultImgId(R.drawable.ic_bg_spoken_exam);
		mSpokenExamImage = (ImageView)findViewById(R.id.mSpokenExamImage);
		
		mBackImg = (ImageView)findViewById(R.id.mBackImg);
		mBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mExamDetail = (TextView)findViewById(R.id.mExamDetail);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the image is loaded again each time the screen comes back to
		// the front.
		extractIntent();
	}
	
	private void extractIntent(){
		Intent mIt = getIntent();
		if(mIt != null){
			String url = mIt.getStringExtra("Url"); // 广告图片url
			String detail = mIt.getStringExtra("Detail"); // 广告文字详情介绍
			mCustomImageLoader.setBackground(true);
			mCustomImageLoader.DisplayImage(url, mSpokenExamImage);
			// An empty or missing detail leaves the text view as the layout set it.
			if(!TextUtils.isEmpty(detail))
				mExamDetail.setText(detail);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCustomImageLoader != null)
			mCustomImageLoader = null;
	}

}
