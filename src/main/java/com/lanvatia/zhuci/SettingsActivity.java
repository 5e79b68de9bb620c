/*
 * Settings screen that loads the signed-in account, the two playback switches and the app version
 * state, and reacts to taps on each row. onCreate inflates and shows the layout, binds views and
 * listeners, then sets the version badge and the logged-out state. Every onResume starts a worker
 * thread that reads the stored user and posts it to mHandler, which fills in the name and avatar
 * on the main thread. Switch changes are written both to the "ZhuciConfig" preferences and to the
 * application object. A logout broadcast is handled only between onResume and onPause; it resets
 * the account row and clears the stored user data.
 */
package com.lanvatia.zhuci;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CircleImageViewLoaderUtil;
import com.lanvatia.zhuci.thirdparty.LoginManager;
import com.lanvatia.zhuci.widget.CircleImageView;
import com.lanvatia.zhuci.widget.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsActivity extends NoTitleActivity {

	/**
	 * Initial switch states, read from the application object in onCreate before the switches are
	 * built.
	 */
	private boolean isUSPhonetic;
	private boolean isAutomaticMode;
	
	private SwitchButton mPhoneticExchange;
	private SwitchButton mPlayModeExchange;
	private View ll_GoodComment, ll_AboutUs, ll_VersionUpdate;
	/**
	 * Installed version as a float; refreshVersionState sets it and checkVersion compares it with
	 * the application's latest known version.
	 */
	private float currentVersion;
	private LinearLayout ll_AboutZhuci,ll_CompanyIntroduction;
	private RelativeLayout ll_AccountLogin;
	
	private RelativeLayout ll_ModeExchange;
	private LinearLayout mMineZhuci;
	
	// App版本更新
	private TextView mAppVersion;
	private ImageView mLatestIcon, mIntoIcon;
	
	private Button mExitAccount;
	private ZhuciApplication mApplication = null;
	
	private static final String TAG = "SettingsActivity";
	
	// 用户信息
	private CircleImageView mAccountIcon;
	private TextView mAccountName;
	
	// 加载账号头像
	private ImageLoader mImageLoader;
	
	/**
	 * Request code passed when the login screen is opened for a result.
	 */
	private static final int LOGIN_REQUEST = 1;
	/**
	 * Last user info read by UserThread; loginout reads its type to choose which service to sign
	 * out of.
	 */
	private UserInfo mUserInfo;
	private FeedbackAgent agent;
	private View mMainSettingsView;
	/**
	 * Message code UserThread uses to hand the user info to mHandler.
	 */
	public static final int UPDATE_ACCOUNT = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = ZhuciApplication.getInstance();
		isUSPhonetic = mApplication.getPhoneticType();
		isAutomaticMode = mApplication.getPlayMode();
		// Inflated once and kept, so setMainSettingsView can show the same view again and
		// initMainSettings can look up its children.
		mMainSettingsView = LayoutInflater.from(this).inflate(R.layout.content_settings, null);
		setMainSettingsView();
		// Must run before the two calls below, which use the views it looks up: the version icon
		// and text, the account row, the exit button and the arrow icon.
		initMainSettings();
		refreshVersionState(this);
		updateLoginState(0);
		// 初始化图片加载工具
		mImageLoader = CircleImageViewLoaderUtil.initImageLoader(this, mImageLoader, "AccountImage");	
	}
	private void setMainSettingsView(){
		setContentView(mMainSettingsView);
	}
	/**
	 * 1 means signed in: the account row stops opening the login screen, the exit button shows and
	 * the arrow hides. 0 is the reverse, and any other value changes nothing.
	 */
	private void updateLoginState(int index){
		if(index == 1){
			ll_AccountLogin.setClickable(false);
			mExitAccount.setClickable(true);
			mExitAccount.setVisibility(View.VISIBLE);
			mIntoIcon.setVisibility(View.INVISIBLE);
		}else if(index == 0){
			ll_AccountLogin.setClickable(true);
			mExitAccount.setClickable(false);
			mExitAccount.setVisibility(View.INVISIBLE);
			mIntoIcon.setVisibility(View.VISIBLE);
		}
	}
	
	private void setUpUmengFeedback() {
		agent = new FeedbackAgent(this);
		agent.sync();
		agent.openFeedbackPush();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the account each time the screen returns, for example after the login screen
		// closes, so the stored user is read off the main thread.
		new UserThread().start();
		// 注册Loginout监听
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.lanvatia.zhuci.USERLOGINOUT");
		// Registered here and unregistered in onPause, so the logout broadcast is only handled
		// while the screen is in front.
		registerReceiver(mLoginoutReceiver, localIntentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 注销Loginout监听
		if(mLoginoutReceiver != null){
			unregisterReceiver(mLoginoutReceiver);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mImageLoader != null) {
			mImageLoader = null;
		}
	}

	private void initMainSettings() {
		ll_AccountLogin=(RelativeLayout)mMainSettingsView.findViewById(R.id.account_login_ll);
		mAccountIcon=(CircleImageView)ll_AccountLogin.findViewById(R.id.account_icon);
		mIntoIcon=(ImageView)ll_AccountLogin.findViewById(R.id.login_account_into_icon);
		mAccountName=(TextView)ll_AccountLogin.findViewById(R.id.account_name);
		
		mMineZhuci=(LinearLayout)mMainSettingsView.findViewById(R.id.mMineZhuci);
		mMineZhuci.setOnClickListener(mOnClickListener);
		
		ll_ModeExchange = (RelativeLayout)mMainSettingsView.findViewById(R.id.phonetic_play_exchange_ll);
		ll_AboutZhuci = (LinearLayout)mMainSettingsView.findViewById(R.id.about_zhuci_ll);
		ll_CompanyIntroduction=(LinearLayout)mMainSettingsView.findViewById(R.id.company_introduction_ll);
		// 音标切换
		mPhoneticExchange = (SwitchButton)ll_ModeExchange.findViewById(R.id.phonetic_switchBtn);
		mPhoneticExchange.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mPhoneticExchange.setChecked(isUSPhonetic);
		// 播放模式切换
		mPlayModeExchange = (SwitchButton)ll_ModeExchange.findViewById(R.id.play_switchBtn);
		mPlayModeExchange.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mPlayModeExchange.setChecked(isAutomaticMode);
		// 退出当前用户账号
		mExitAccount=(Button)ll_CompanyIntroduction.findViewById(R.id.exit_account);
		mExitAccount.setOnClickListener(mOnClickListener);
		
		ll_GoodComment = ll_AboutZhuci.findViewById(R.id.good_comment_ll);
		ll_AboutUs = ll_AboutZhuci.findViewById(R.id.about_us_ll);
		ll_VersionUpdate = ll_AboutZhuci.findViewById(R.id.version_update_ll);
		
		// All rows and both switches share mOnClickListener, which dispatches on the view id.
		ll_AccountLogin.setOnClickListener(mOnClickListener);
		mPhoneticExchange.setOnClickListener(mOnClickListener);
		mPlayModeExchange.setOnClickListener(mOnClickListener);
		ll_GoodComment.setOnClickListener(mOnClickListener);
		ll_AboutUs.setOnClickListener(mOnClickListener);
		ll_VersionUpdate.setOnClickListener(mOnClickListener);
		
		mLatestIcon = (ImageView)ll_VersionUpdate.findViewById(R.id.latest_version_iv);
		mAppVersion = (TextView)ll_VersionUpdate.findViewById(R.id.currentVersion_tv);
	}
	
	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views even though the message comes from UserThread.
	 */
	public Handler mHandler = new Handler(){
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			if(msg.what == UPDATE_ACCOUNT){
				UserInfo info = (UserInfo)msg.obj;
				if(info != null){
					String nick_name = info.getNickName();
					// The login state flips to signed-in only when a nickname is present; a user
					// record without one keeps the logged-out state.
					if(!TextUtils.isEmpty(nick_name)){
						mAccountName.setText(nick_name);
						// 更新登录账号状态
						updateLoginState(1);
					}
						
					String logoUrl = info.getLogoUrl();
					// With no logo URL the bundled default icon is shown. With a URL the loader
					// fetches it only if a network is up; otherwise a toast reports the failure
					// and the current icon stays.
					if(TextUtils.isEmpty(logoUrl)){
						mAccountIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_account_icon));
					}else if(Util.isNetworkAvailable(SettingsActivity.this)){
						mImageLoader.displayImage(logoUrl, mAccountIcon);
					}else{
						Util.toastMessage(SettingsActivity.this, getResources().getString(R.string.logo_loading_failed));
					}
				}
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton switcher, boolean isChecked) {
			// Both switches share this listener, and the switch id picks which preference is
			// written.
			switch(switcher.getId()){
				case R.id.phonetic_switchBtn:
					// 音标切换
					exchangePhonetic(isChecked);
					break;
				case R.id.play_switchBtn:
					// 播放方式切换
					exchangePlayMode(isChecked);
					break;
			}
		}
		
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.about_us_ll:
					displayAboutUsInfo();
					break;
				case R.id.version_update_ll:
					checkVersion();
					break;
				case R.id.account_login_ll:
					thirdPartyLogin();
					break;
				case R.id.exit_account:
					loginout();
					break;
				case R.id.mMineZhuci:
					startMineActivity();
					break;
				case R.id.qq_login:
					// 启动QQ登录
					LoginManager.login(SettingsActivity.this, SHARE_MEDIA.QQ);
					break;
				case R.id.weibo_login:
					// 启动新浪微博登录
					LoginManager.login(SettingsActivity.this, SHARE_MEDIA.SINA);
					break;
				case R.id.third_party_login_close:
					setMainSettingsView();
					break;
			}
		}
		
	};
	
	// 切换音标显示样式:英音或者美音
	private void exchangePhonetic(boolean isChecked) {
		
		// commit writes synchronously before the application copy is updated, so the stored and
		// in-memory phonetic type agree once this returns.
		SharedPreferences preferences = this.getSharedPreferences("ZhuciConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PhoneticType", isChecked);
		editor.commit();
		ZhuciApplication.getInstance().setPhoneticType(isChecked);
	}

	// 切换播放方式
	private void exchangePlayMode(boolean isChecked) {
		// Same pattern as exchangePhonetic, under the "PlayMode" key and the application's play
		// mode.
		SharedPreferences preferences = this.getSharedPreferences("ZhuciConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("PlayMode", isChecked);
		editor.commit();
		ZhuciApplication.getInstance().setPlayMode(isChecked);
	}
	
	// 显示关于我们
	private void displayAboutUsInfo() {
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, AboutUsActivity.class);
		startActivity(intent);		
	}
	
	// 版本更新
	private void checkVersion() {
		// Asks the update agent only when the stored latest version is above the installed one.
		// For example, installed 1.2 with latest 1.3 starts updateVersion, while 1.3 against 1.3
		// just shows the already-latest toast.
		if(currentVersion >= mApplication.getLatestVersion())
			Util.toastMessage(SettingsActivity.this, getResources().getString(R.string.already_latest_version));
		else
			updateVersion();
	}
	
	private void updateVersion(){
		// 注册一个监听器
		UmengUpdateListener listener = new UmengUpdateListener(){
			@Override
			public void onUpdateReturned(int update, UpdateResponse result) {
				switch (update) {
				// result.version is read as a float. "1.3" becomes 1.3f, while a string like
				// "1.3.1" does not parse and is ignored, as at the start.
				case 0: // has update
					if(result != null){
						Log.i(TAG, "server of the current app's version:"+ result.version);
						try {
							float latest = Float.parseFloat(result.version);
							// The stored latest version only ever rises, and the badge is
							// refreshed only when it does.
							if(latest > mApplication.getLatestVersion()){
								mApplication.setLatestVersion(latest);
								refreshVersionState(SettingsActivity.this);
							}
						} catch (NumberFormatException e) {
							// Not a number: the stored latest version stays.
						}
					}
					break;
				case 1: // has no update
					break;
				case 2: // none wifi
					break;
				case 3: // time out
					break;
				}
			}
			
		};
		UmengDownloadListener mDownLoadListener=new UmengDownloadListener(){

			@Override
			public void OnDownloadEnd(int resultEnd,String filepath) {
				// -1 marks a result code outside 0 to 3, for which no toast is shown.
				int displayMsg = -1;
				switch(resultEnd){
				case 0:
					displayMsg = R.string.update_version_failed;
					break;
				case 1:
					displayMsg = R.string.update_version_ok;
					break;
				case 2:
					displayMsg = R.string.no_network_available;
					break;
				case 3:
					displayMsg = R.string.timed_out;
					break;
				}
				if(displayMsg >-1){
					Toast.makeText(SettingsActivity.this, getResources().getString(displayMsg), Toast.LENGTH_SHORT).show();
				}
				
			}

			@Override
			public void OnDownloadStart() {
				
			}

			@Override
			public void OnDownloadUpdate(int progress) {
				
			}
		};
		// The listeners and the Wi-Fi setting are applied before update is called, so that check
		// uses them.
		UmengUpdateAgent.setDownloadListener(mDownLoadListener);
		// 非wifi下也允许更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(listener);
		UmengUpdateAgent.update(this);
	}
	
	/**
	 * When the installed version is behind, the up-to-date icon is hidden and the installed
	 * version is shown instead; for example, installed 1.2 with latest 1.3 shows "v1.2". Otherwise
	 * only the icon is shown.
	 */
	private void refreshVersionState(Context context){
		currentVersion = Util.getCurrentVersion(this);
		Log.i(TAG, "the latest version:"+ mApplication.getLatestVersion());
		if(currentVersion < mApplication.getLatestVersion()){
			mLatestIcon.setVisibility(View.GONE);
			mAppVersion.setVisibility(View.VISIBLE);
			mAppVersion.setText("v"+currentVersion);
		}else{
			mLatestIcon.setVisibility(View.VISIBLE);
			mAppVersion.setVisibility(View.GONE);
		}
	}
	
	private void startMineActivity(){
		// An empty stored user id means nobody is signed in, so the login screen opens instead of
		// the personal page.
		String userId = Util.getUserId(this);
		if(TextUtils.isEmpty(userId)){
			thirdPartyLogin();
		}else{
			Intent intent = new Intent();
			intent.setClass(SettingsActivity.this, MineActivity.class);
			startActivity(intent);
		}
	}
	
	// 打开第三方登录界面(QQ、新浪微博)
	private void thirdPartyLogin() {
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, ThirdPartLoginActivity.class);
		startActivityForResult(intent, LOGIN_REQUEST);
		// Applies the fade animations to the transition just started, so it must follow the start
		// call.
		overridePendingTransition(R.anim.pop_fade_in, R.anim.pop_fade_out);
	}
	
	/**注销*/
	private void loginout(){
		// Stays null if no user was read or the stored type matches neither QQ nor SINA, and is
		// passed to LoginManager as it is.
		SHARE_MEDIA mType = null;
		if(mUserInfo != null){
			if(mUserInfo.getType().equals(SHARE_MEDIA.QQ.toString()))
				mType = SHARE_MEDIA.QQ;
			else if(mUserInfo.getType().equals(SHARE_MEDIA.SINA.toString()))
				mType = SHARE_MEDIA.SINA;
		}
		LoginManager.loginOut(this, mType);
	}
	
	/**抽取当前登录用户个人信息*/
	private UserInfo extractCurrentUserInfo(){
		// 从文件中获取当前用户信息
		UserInfo userInfo = Util.getUserInfo(this);
		if(userInfo != null){
			String mType = userInfo.getType();
			String mNickName = userInfo.getNickName();
			String mLogo = userInfo.getLogoUrl();
			if(!TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mNickName) && !TextUtils.isEmpty(mLogo)){
				userInfo = new UserInfo();
				userInfo.setType(mType);
				userInfo.setNickName(mNickName);
				userInfo.setLogoUrl(mLogo);
			}
		}
		return userInfo;
	}
	
	/**清除文件个人信息*/
	private void clearUserInfo(){
		// The view reset goes through runOnUiThread; when already on the main thread, as from the
		// receiver, it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 更新Settings UI
				mAccountName.setText(getResources().getString(R.string.no_account));
				mAccountIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_account_icon));
				updateLoginState(0);
			}
		});
		// clear xml
		Util.clearXmlUserInfo(this);
		// 清除全局变量用户信息
		ZhuciApplication.getInstance().setUserId("");
		ZhuciApplication.getInstance().setOralLogined(false);
	}
	
	private BroadcastReceiver mLoginoutReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores null intents and any other action.
			if(intent == null || !intent.getAction().equals("com.lanvatia.zhuci.USERLOGINOUT"))
				return;
			clearUserInfo();
		}
	};
	
	/**
	 * Reads the stored user off the main thread, keeps it in mUserInfo and posts it to mHandler; a
	 * null result is posted too, and the handler ignores it.
	 */
	private class UserThread extends Thread{
		@Override
		public void run() {
			mUserInfo = extractCurrentUserInfo();
			Message msg = mHandler.obtainMessage();
			msg.what = UPDATE_ACCOUNT;
			msg.obj = mUserInfo;
			mHandler.sendMessage(msg);
		}
	}
	
}
