/*
 * Shows a looping slideshow of four intro images. A Timer thread advances the index every seven
 * seconds and hands it to a Handler, so the ImageSwitcher changes on the main thread. Resuming or
 * pressing Back broadcasts the remote activate action, and MobclickAgent is told of resume and
 * pause.
 */
package com.teltafen.tv_helper_server;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private ImageSwitcher is_introduce;
	private Handler mHandler;
	private Timer mTimer;
	private int width;
	private int height;
	private int currentIndex = 0;
	private static final int PERIOD = 7*1000;
	private static final int ON_TURN = 0;
	/**
	 * The timer wraps the index after 3, so this array must hold exactly four entries unless that
	 * limit changes with it.
	 */
	private int[] images = new int[] {R.drawable.introduce01, R.drawable.introduce02, R.drawable.introduce03,
			R.drawable.introduce04 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();
		// The handler must exist before the timer starts, because the first tick runs at once on
		// the timer thread and sends to it.
		myHandler();
		startImageOnTurns();
	}

	@Override
	protected void onResume() {
			Intent intent = new Intent();
			intent.setAction("com.teltafen.remote.activate");
			// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that
			// are in the stopped state.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(intent);
			
			super.onResume();
			MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks, so no new messages are sent once the activity is gone.
		mTimer.cancel();
		super.onDestroy();
	}

	public boolean onKeyDown(int key, KeyEvent event) {
		if (key == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction("com.teltafen.remote.activate");
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			sendBroadcast(intent);
		}
		return super.onKeyDown(key, event);
	}

	private void initView() {
		width = (int) getResources().getDimension(R.dimen.introduce_width);
		height = (int) getResources().getDimension(R.dimen.introduce_height);
		is_introduce = (ImageSwitcher) findViewById(R.id.is_introduce);
		is_introduce.setFactory(new ImageFactory());
		is_introduce.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.screen_protect_in));
		is_introduce.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 
				R.anim.screen_protect_out));
	}

	/**
	 * 实现ViewFactory接口
	 * 
	 */
	private class ImageFactory implements ViewSwitcher.ViewFactory {
		@Override
		public View makeView() {
			// ImageSwitcher calls this for each of its two child views, so both get the same fixed
			// size and a transparent background.
			ImageView iv_big = new ImageView(getApplicationContext());
			iv_big.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			iv_big.setBackgroundColor(Color.TRANSPARENT);
			return iv_big;
		}
	}
	
	/**
	 * 刷新图片
	 */
	private void myHandler() {
		// The handler is created in onCreate, so it runs on the main thread's looper, where views
		// may be changed.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_TURN:
					int cIndex = (Integer) msg.obj; 
					is_introduce.setImageResource(images[cIndex]);
					break;
				}
			}
		};
	}
	
	/**
	 * 启动图片轮换线程
	 */
	private void startImageOnTurns() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The index moves before the first message, so the sequence starts at the second
				// image: 1, 2, 3, 0, 1 and so on.
				if(currentIndex <3){
					currentIndex ++;
				}else{
					currentIndex = 0;
				}
				Message msg = new Message();
				msg.what = ON_TURN;
				msg.obj = currentIndex;
				mHandler.sendMessage(msg);
			}
		}, 0, PERIOD);
	}

}
