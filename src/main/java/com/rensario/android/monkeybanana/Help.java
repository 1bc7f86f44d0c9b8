/*
 * Builds a white help screen in code: a title line from the app name, the app icon, and a numbered
 * how-to text, stacked in a vertical LinearLayout. Both text views get the same density-scaled
 * size, and any touch on the screen closes it with RESULT_OK.
 */
package com.rensario.android.monkeybanana;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Help extends Activity {

	// ラップコンテンツ
	private static void setWrapContent( View v ) {
		// Gives the view WRAP_CONTENT width and height as LinearLayout params, which match the
		// vertical parent built in onCreate; every child added there goes through this.
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}    
	
	// スタート時
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// ********************************
    	// Volume Control Stream の設定
    	// ********************************
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// *********************
    	// タイトルバーの非表示
    	// *********************
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// LinearLayout
    	LinearLayout layout = new LinearLayout(this);
    	layout.setBackgroundColor(Color.rgb(255, 255, 255));
    	layout.setOrientation(LinearLayout.VERTICAL);
    	// The requestWindowFeature call above has to run before this setContentView, because the
    	// framework rejects window feature requests once content has been added.
    	setContentView(layout);
    	
        // テキスト
       	TextView ttext = new TextView(this);
        final float scale = ttext.getResources().getDisplayMetrics().density; // スケール
    	float fontSize = 12;

       	float textSize = fontSize;
    	// A density below 1 keeps the base of 12; otherwise the base is multiplied, e.g. density
    	// 1.5 gives 18 and density 2.0 gives 24. The second text view repeats this with the same
    	// base.
    	if ( scale < 1 ) {
    		textSize = textSize * 1;
    	} else {
    		textSize = textSize * scale;
    	}
    	ttext.setText(getText(R.string.app_name)+"\n");
    	ttext.setTextSize(textSize);
    	ttext.setTextColor(Color.rgb(0, 0, 0));
    	setWrapContent( ttext );
       	layout.addView(ttext);
       	
       	// アイコン
       	Bitmap picture = BitmapFactory.decodeResource(getResources(),R.drawable.icon);
       	ImageView imageView = new ImageView(this);
       	imageView.setImageBitmap(picture);
       	setWrapContent( imageView );
       	layout.addView(imageView);
       	
        // テキスト
       	ttext = new TextView(this);
       	textSize = fontSize;
    	if ( scale < 1 ) {
    		textSize = textSize * 1;
    	} else {
    		textSize = textSize * scale; 
    	}
    	
    	// The how-to text starts with a blank line, then HowTo1 as an introduction and HowTo2 to
    	// HowTo5 as items numbered 1 to 4.
    	StringBuilder sb = new StringBuilder();
    	sb.append("\n");
       	sb.append(getText(R.string.HowTo1));
       	sb.append("\n\n1. ");
       	sb.append(getText(R.string.HowTo2));
       	sb.append("\n2. ");
       	sb.append(getText(R.string.HowTo3));
       	sb.append("\n3. ");
       	sb.append(getText(R.string.HowTo4));
       	sb.append("\n4. ");
       	sb.append(getText(R.string.HowTo5));    
       	sb.append("\n\nMonkeyBanana \nCopyright (c) 2012, Example Author / Example Studio \n\n");
    	
       	ttext.setText(sb.toString());
    	ttext.setTextSize(textSize);
    	ttext.setTextColor(Color.rgb(0, 0, 0));
    	setWrapContent( ttext );
       	layout.addView(ttext);
    	
    }
    
    // タッチで戻る
    public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, including a move or a release, ends the activity with RESULT_OK;
		// returning true marks the event as consumed.
		setResult(RESULT_OK);
		finish();
	    return true;
    }
    
}
