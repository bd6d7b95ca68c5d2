/*
 * Shows an animated start screen for six seconds, then opens App and closes itself. onCreate sets
 * up Firebase with Crashlytics reporting and lets the window turn the screen on and show over the
 * lock screen. It then fades the three leaf images and the tag line in one after another and posts
 * the delayed switch to App.
 */
package com.dradaza.manager;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity 
{
	@Override
	public void onCreate(Bundle objBundle)
	{
		super.onCreate(objBundle);
		
		setContentView(R.layout.splash);
		
		// Firebase is set up before the Crashlytics instance is fetched on the next line.
		FirebaseApp.initializeApp(this);
		
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			
		ImageView ivLeaf01 = (ImageView) findViewById(R.id.ivLeaf01);
		ImageView ivLeaf02 = (ImageView) findViewById(R.id.ivLeaf02);
		ImageView ivLeaf03 = (ImageView) findViewById(R.id.ivLeaf03);
		LinearLayout llTagLine = (LinearLayout) findViewById(R.id.llTagLine);
		
		// A duration of 0 makes each view transparent at once, so the fades below start from
		// invisible.
		ObjectAnimator.ofFloat(ivLeaf01, "alpha", 1f, 0f).setDuration(0).start();
		ObjectAnimator.ofFloat(ivLeaf02, "alpha", 1f, 0f).setDuration(0).start();
		ObjectAnimator.ofFloat(ivLeaf03, "alpha", 1f, 0f).setDuration(0).start();
		ObjectAnimator.ofFloat(llTagLine, "alpha", 1f, 0f).setDuration(0).start();
		
		ObjectAnimator aLeaf01 = ObjectAnimator.ofFloat(ivLeaf01, "alpha", 0f, 1f).setDuration(1000);
		ObjectAnimator aLeaf02 = ObjectAnimator.ofFloat(ivLeaf02, "alpha", 0f, 1f).setDuration(1000);
		ObjectAnimator aLeaf03 = ObjectAnimator.ofFloat(ivLeaf03, "alpha", 0f, 1f).setDuration(1000);
		ObjectAnimator aTagLine = ObjectAnimator.ofFloat(llTagLine, "alpha", 0f, 1f).setDuration(1000);
		
		AnimatorSet oAnimations = new AnimatorSet();
		
		// Each fade lasts 1000 ms, so leaf 3, leaf 1, leaf 2 and the tag line appear in turn over
		// 4 seconds. The sequence ends 2 seconds before the switch to App.
		oAnimations.playSequentially(aLeaf03, aLeaf01, aLeaf02, aTagLine);
		oAnimations.start();
		
    if (getIntent().getExtras() != null) 
    {
      if (getIntent().hasExtra("AuditCode"))
      {
      	String sAuditCode = getIntent().getStringExtra("AuditCode");
      } 
      
    	if (getIntent().hasExtra("Title"))
      {
        String sTitle = getIntent().getStringExtra("Title");
      }
      
      if (getIntent().hasExtra("Message"))
      {
    	  String sMessage = getIntent().getStringExtra("Message");
      }

      if (getIntent().hasExtra("Action"))
      {
    	  String sAction = getIntent().getStringExtra("Action");
      }
      
      if (getIntent().hasExtra("DateTime"))
      {
    	  String sDateTime = getIntent().getStringExtra("DateTime");
      }
    }    
		
		// The Handler is created on the main thread, so run executes there after 6000 ms. finish
		// removes the splash from the back stack.
		new Handler().postDelayed(new Runnable() 
    {
      @Override
      public void run()
      {
      	Intent objIntent = new Intent(getApplicationContext(), App.class);
      	
        startActivity(objIntent);
        finish();
      }
    }, 6000);
	}
}
