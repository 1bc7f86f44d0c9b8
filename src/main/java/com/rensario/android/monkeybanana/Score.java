/*
 * Lets the player edit an eight-character name and submit the current score. onCreate maps
 * MonkeyBanana.playerName to indexes into CharacterFilter.CHARACTERS, then builds rows of plus
 * buttons, one-character fields and minus buttons, each column one eighth of the screen wide.
 * onClick routes by button tag: plus and minus step a column's index with wrap-around, while the
 * score button writes the name back, stores the encoded score and checksum in MonkeyBanana, shows
 * a spinner and starts a ScoreWorker whose callback finishes the activity. onDestroy also writes
 * the name back.
 */
package com.rensario.android.monkeybanana;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

// スコア
public class Score extends Activity implements View.OnClickListener {

	// 0 = 成功
	int resultCode = 1;	
	/**
	 * Column width in pixels, set in onCreate before any view is built; createButton,
	 * createButtonRightOf and createDigitField all size their views with it.
	 */
	private int buttonw;
	/**
	 * One field per name position; slot i holds the field with id 9+i and tag 8+i.
	 */
	private EditText[] digits = new EditText[8];
	/**
	 * Shared by all eight fields: CharacterFilter plus a length limit of one, so each field holds
	 * at most one character.
	 */
	private InputFilter[] inputFilters = new InputFilter[] {
			new CharacterFilter(),
			new InputFilter.LengthFilter(1),
	};
	/**
	 * Number of leading characters of CharacterFilter.CHARACTERS that the lookups and the
	 * wrap-around use; onCreate replaces the 58 with 68 before any lookup runs.
	 */
	private int numChar = 58;
	/**
	 * Current character index per position; 3 is the fallback whenever a character is not found
	 * among the first numChar characters.
	 */
	private int[] charIndex = new int[8];
	/**
	 * Static so the worker's callback can reach it; each submit replaces it with a new dialog.
	 */
	private static ProgressDialog dialog;
	String message;
	
 	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // ********************************
        // Volume Control Stream の設定
        // ********************************
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ********************
        // ソフトキーボードの抑制
        // ********************
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // ********************************
        // ボタンのサイズ
        // ********************************
        
        int width;
        WindowManager wm = (WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        
        Display dp = wm.getDefaultDisplay();
        // Display.getSize exists from API 13; older versions use the deprecated getWidth, which is
        // why the method suppresses deprecation warnings.
        if (Build.VERSION.SDK_INT > 12) {
            Point point = new Point();
            dp.getSize(point);
            width = point.x;
        }else {
            width = dp.getWidth();
        }

        // For example, a 480-pixel-wide screen gives 60-pixel columns, so the eight columns span
        // the width.
        buttonw = width/8;
        
        // Only the first eight characters of the name are used; positions past its end keep index
        // 3.
        int len = MonkeyBanana.playerName.length();
        if ( len > 8 ) {
        	len = 8;
        }
       	for ( int i=0; i<8; i++ ) {
       		charIndex[i] = 3;
       	}

       	numChar = 68;
        
        if ( len > 0 ) {

               for (int i = 0; i < len; i++) {
            	   // Linear search; a character not among the first numChar leaves that position
            	   // at 3.
            	   for (int j = 0; j < numChar; j++) {
            		   String s1 = MonkeyBanana.playerName.substring(i, i + 1);
            		   String s2 = CharacterFilter.CHARACTERS.substring(j, j + 1);
            		   if (s1.equals(s2)) {
            			   charIndex[i] = j;
            			   break;
            		   }
            	   }
               }
        }

        // *************
        // View の作成
        // *************
    	
		ScrollView scrollView = new ScrollView(this);
    	// RelativeLayout places every child by id, so each id named in a BELOW or RIGHT_OF rule
    	// below must belong to a view added to this layout.
    	RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		scrollView.addView(layout);
		setContentView(  scrollView );

		// 1st line
    	TextView text = new TextView(this);  
    	text.setText(getText(R.string.score_text0));
        text.setTextSize(24);
        text.setTextColor(Color.rgb(255, 0, 0));
        text.setId( 100 );
		text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(text);

		// Line
		layout.addView( createLine( 101, 100) );
		
    	// 2nd line
    	text = new TextView(this);  
    	text.setText(getText(R.string.score_text1));
        text.setTextSize(24);
        text.setTextColor(Color.rgb(255, 255, 255));
        text.setId( 102 );
        
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	
		params.addRule(RelativeLayout.BELOW, 101);
		text.setLayoutParams(params);
		layout.addView(text);

		// 3rd line 
		layout.addView( createButton("+", "0", 1, 102)); 
		// Plus buttons get ids 1 to 8 and tags 0 to 7, where the tag is the position onClick
		// raises; each sits right of the previous button under the text with id 102.
		layout.addView( createButtonRightOf("+", "1", 2, 102, 1)); 
		layout.addView( createButtonRightOf("+", "2", 3, 102, 2));
		layout.addView( createButtonRightOf("+", "3", 4, 102, 3)); 
		layout.addView( createButtonRightOf("+", "4", 5, 102, 4)); 
		layout.addView( createButtonRightOf("+", "5", 6, 102, 5)); 
		layout.addView( createButtonRightOf("+", "6", 7, 102, 6)); 
		layout.addView( createButtonRightOf("+", "7", 8, 102, 7)); 

		// 4th line
    	String chr = CharacterFilter.CHARACTERS.substring(charIndex[0],charIndex[0] + 1);
        // The first field is built inline with id 9 and tag 8; the other seven come from
        // createDigitField, and all are placed below plus button 1.
        digits[0] = new EditText(this);
        digits[0].setFilters(inputFilters);
        digits[0].setId(9);
        digits[0].setTextSize(20);
        digits[0].setText(chr, TextView.BufferType.NORMAL);
        digits[0].setTag( "8" );
        
    	params = new RelativeLayout.LayoutParams(
				buttonw,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 1);
		digits[0].setLayoutParams(params);
		layout.addView( digits[0] );

		// These fields get ids 10 to 16 and tags 9 to 15, each right of the previous field. No
		// field has a click listener, so their tags never reach onClick.
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[1],charIndex[1] + 1), "9", 10, 1, 9) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[2],charIndex[2] + 1), "10", 11, 1, 10) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[3],charIndex[3] + 1), "11", 12, 1, 11) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[4],charIndex[4] + 1), "12", 13, 1, 12) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[5],charIndex[5] + 1), "13", 14, 1, 13) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[6],charIndex[6] + 1), "14", 15, 1, 14) );
		layout.addView( createDigitField(CharacterFilter.CHARACTERS.substring(charIndex[7],charIndex[7] + 1), "15", 16, 1, 15) );
		
		//5th line
		layout.addView( createButton("-", "16", 17, 9)); 
		// Minus buttons get ids 17 to 24 and tags 16 to 23; onClick subtracts 16 from the tag to
		// find the position, e.g. tag 18 lowers position 2.
		layout.addView( createButtonRightOf("-", "17", 18, 9, 17)); 
		layout.addView( createButtonRightOf("-", "18", 19, 9, 18));
		layout.addView( createButtonRightOf("-", "19", 20, 9, 19)); 
		layout.addView( createButtonRightOf("-", "20", 21, 9, 20)); 
		layout.addView( createButtonRightOf("-", "21", 22, 9, 21));
		layout.addView( createButtonRightOf("-", "22", 23, 9, 22)); 
		layout.addView( createButtonRightOf("-", "23", 24, 9, 23));
		
		// Line
		layout.addView( createLine( 103, 17) );
		
    	// 6th line
    	text = new TextView(this);  
    	// Shows MonkeyBanana.score as it is when the screen is built.
    	text.setText(getText(R.string.score_text2) + " " + MonkeyBanana.score );
        text.setTextSize(24);
        text.setTextColor(Color.rgb(255, 255, 255));
        text.setId( 104 );

    	params = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 103);
		text.setLayoutParams(params);
		
		layout.addView(text);
		
		//  Line
		layout.addView( createLine( 105, 104) );
		
    	// 'SCORE'
        Button button = new Button(this);
        button.setId(106);
        button.setTextSize(36);
        button.setText( getText(R.string.score_text3) );
        // Tag 100 selects the submit branch of onClick.
        button.setTag( "100" );
        button.setOnClickListener(this);
        
    	params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
        
		params.addRule(RelativeLayout.BELOW, 105);
        button.setLayoutParams(params);

		layout.addView(button);  
	
    }

	/**
	 * Builds a green, column-wide button below the view with id below; it starts each button row.
	 */
	private Button createButton(String text, String tag, int id ,int below) {
		
        Button button = new Button(this);
        button.setId(id);
        button.setTextSize(20);
        button.setText(text);
        button.setTag( tag );
        button.setTextColor(Color.rgb(0, 255, 0));
        button.setOnClickListener(this);
        
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				buttonw,
				 RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, below);
		button.setLayoutParams(params);
		
		return button;
	}

	/**
	 * Same as createButton with an added RIGHT_OF rule, which chains the columns from left to
	 * right.
	 */
	private Button createButtonRightOf(String text, String tag, int id, int below, int rightOf) {

        Button button = new Button(this);
        button.setId(id);
        button.setTextSize(20);
        button.setText(text);
        button.setTag( tag );
        button.setTextColor(Color.rgb(0, 255, 0));
        button.setOnClickListener(this);
        
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				buttonw,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, below);
		params.addRule(RelativeLayout.RIGHT_OF, rightOf);
		button.setLayoutParams(params);
		
		return button;
	}

	/**
	 * Inflates the separator from R.layout.line and stretches it across the parent under the given
	 * view; the cast needs that layout's root to be an ImageView.
	 */
	private ImageView createLine(int id, int below) {
		
		// Line
		ImageView line = (ImageView) View.inflate(this, R.layout.line, null);
		line.setId(id);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, below);
		line.setLayoutParams(params);
		line.setPadding(10, 10, 10, 10);
		
		return line;
	}

	private EditText createDigitField(String chr, String tag, int id, int below, int rightOf) {
		
    	// Derives the array slot from the id, e.g. id 12 fills digits[3]; callers must pass ids 10
    	// to 16 or the index leaves the array.
    	int i = id - 9;
        digits[i] = new EditText(this);
        digits[i].setFilters(inputFilters);
        digits[i].setId(id);
        digits[i].setTextSize(20);
        digits[i].setText(chr, TextView.BufferType.NORMAL);
        digits[i].setTag( tag );
        
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				buttonw,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(RelativeLayout.RIGHT_OF, rightOf);
		digits[i].setLayoutParams(params);
        
        return digits[i];
	}

	/**
	 * Reads every field back into charIndex and rebuilds MonkeyBanana.playerName as exactly eight
	 * characters; an empty field or a character that is not found becomes index 3.
	 */
	private void updateChar() {
   	
    	for (int i = 0; i < 8; i++) {
			
	    	String cd = digits[i].getText().toString(); 
			
	    	charIndex[i] = 3;
	    	
	    	if ( cd.length() == 1 ) {
				for (int j = 0; j < numChar; j++) {
					String s2 = CharacterFilter.CHARACTERS.substring(j, j + 1);
					if (cd.equals(s2)) {
						charIndex[i] = j;
						break;
					}
				}
	    	}
		}

    	String cs = "";
    	for (int i = 0; i < 8; i++) {			
			cs = cs + CharacterFilter.CHARACTERS.substring(charIndex[i], charIndex[i] + 1);
		}
		MonkeyBanana.playerName = cs;
		if ( cs.length() == 0 ) {
			MonkeyBanana.playerName = "???_____";
		}
	}

	/**
	 * XORs the string's bytes with the key bytes, cycling the key index from 0 to 50, so data byte
	 * 51 reuses key byte 0. The key text is also passed as a charset name; on
	 * UnsupportedEncodingException the default charset supplies the bytes.
	 */
	private static byte[] xorEncode( String data ) {
		// スコア送信プロトコルの鍵 (ランキングサーバーと共通、51 文字以上)
		byte[] password = "MonkeyBanana ranking key: 8 names, 4 stages, 1 bonus!".getBytes();
		byte[] datab = null;
		try {
			datab = data.getBytes(new String(password));
		} catch (UnsupportedEncodingException e) {
			datab = data.getBytes();
		}
		
		byte[] crypted = new byte[datab.length];
		int pcnt = 0;
		for ( int i=0; i<datab.length; i++ ) {
		    
			crypted[i] = (byte) (datab[i] ^ password[pcnt]);
			pcnt++;
			if ( pcnt > 50 ) {
				pcnt = 0;
			}

		}
		
		return crypted;
	}

	/**
	 * Adds the signed bytes of the string to a start value of 37, e.g. "12" as ASCII bytes 49 and
	 * 50 gives 136; a running total above 99999999 resets to 0 and summing continues.
	 */
	private static int checksum( String data ) {
		byte[] datab = null;
		try {
			datab = data.getBytes(new String(new byte[] {}));
		} catch (UnsupportedEncodingException e) {
			datab = data.getBytes();
		}
		int ck = 37;
		for ( int i=0; i<datab.length; i++ ) {
			ck += datab[i];
			if ( ck > 99999999 ) {
				ck = 0;
			}
		}
		return ck;
	}
	
	/**
	 * XORs each byte with a counter that restarts once it passes its upper bound, then builds a
	 * String from the result; on UnsupportedEncodingException the default charset decodes it.
	 */
	private static String xorDecode( byte[] data ) {
		byte[] crypted = new byte[data.length];
		// 12 から 120 まで巡回するキー
		int pcnt = 12;
		for ( int i=0; i<data.length; i++ ) {

			crypted[i] = (byte) (data[i] ^ pcnt);
			pcnt++;
			if ( pcnt > 120 ) {
				pcnt = 12;
			}
			
		}

		String dec;
		try {
			dec = new String(crypted,new String(new byte[] {}));
		} catch (UnsupportedEncodingException e) {
			dec = new String(crypted);
		}
		
		return dec;
	}
	
    // 指定された Button のクリック --> onClick()  --> ハンドリング
	public void onClick(View v) {
		
		int chrnum = 0;
		
		// 'Get Score' ボタン
		chrnum = Integer.parseInt( (String) v.getTag() );
    	if ( chrnum == 100 ) {
	    	
	    	// 文字を MonkeyBanana.playerName に格納 
			updateChar();
			
			// 暗号化
			resultCode = 2;
			// resultCode is 2 and message is empty at this point, so the callback reports
			// RESULT_OK only if resultCode has become 0 before it runs.
			message = "";

			// The encoded bytes become a String using the charset name that xorDecode returns for
			// an empty array; if that name is rejected, the default charset is used.
			byte[] nxorb = xorEncode( MonkeyBanana.score ); 
			
			try {
				MonkeyBanana.encodedScore =  new String( nxorb, xorDecode(new byte[] {}));
			} catch (UnsupportedEncodingException e) {
				// 文字コード名が受け付けられなければ既定の文字コード
				MonkeyBanana.encodedScore =  new String( nxorb );
			}
			
			// The checksum is taken over the plain score text, not the encoded one, then written
			// as decimal digits and encoded with the same key.
			nxorb = xorEncode( String.valueOf(checksum(MonkeyBanana.score)) ); 
			try {
				MonkeyBanana.encodedChecksum =  new String( nxorb, xorDecode(new byte[] {}));
			} catch (UnsupportedEncodingException e) {
				// 文字コード名が受け付けられなければ既定の文字コード
				MonkeyBanana.encodedChecksum =  new String( nxorb );
			}
			
            dialog = new ProgressDialog(this);
            dialog.setIcon(R.drawable.icon);
            dialog.setTitle(getText(R.string.app_name));
            dialog.setMessage( getText(R.string.score_text4));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setIcon(R.drawable.icon);
            // Not cancelable, so the spinner stays until the callback dismisses it.
            dialog.setCancelable(false);
            dialog.show();
            
            // 送信は ScoreWorker のスレッドで行い、終わったら UI スレッドで結果を返す
            Thread worker = new ScoreWorker(this, new Runnable() {
            public void run() {
            if (dialog.isShowing()) dialog.dismiss();

            Intent intent = new Intent();
            // Both outcomes put message under REQUEST_SCORE_TEXT; only the result code differs.
            if ( resultCode == 0 ) {
                intent.putExtra("REQUEST_SCORE_TEXT" , message);
                setResult(RESULT_OK, intent);
        	} else {
                intent.putExtra("REQUEST_SCORE_TEXT" , message);
               
                setResult(RESULT_CANCELED, intent);
                
        	}
	    	
	    	finish();
            }
            });
            worker.start();
	    	
	    // 数値上げ+
    	} else if ( chrnum < 8 ) {

    		// 現在の文字
		   	String copt = digits[chrnum].getText().toString();
				
		   	// 文字を数字に変換
		   	charIndex[chrnum] = 3;
		   	// Re-reads the index from the field text rather than from charIndex, since the user
		   	// may have typed into the field; an unknown character counts as index 3.
		   	for ( int i=0; i<numChar; i++ ) {
		   		String chr2 = CharacterFilter.CHARACTERS.substring(i,i+1);
		   		if ( copt.equals( chr2 ) ) {
		   			charIndex[chrnum] = i;
		   			break;
		   		} 
		   	}

		   	// 数字アップ
			charIndex[chrnum]++;
			// Wraps past the end, e.g. with numChar 68, index 67 steps to 0.
			if ( charIndex[chrnum] >= numChar ) {
				charIndex[chrnum] = 0;
			}
		
			// 数字を文字に変換
			String nums = CharacterFilter.CHARACTERS.substring(charIndex[chrnum],charIndex[chrnum] + 1);
			digits[chrnum].setText(nums);
			
	    // 数値下げ-
    	// 16-23
    	} else if ( chrnum >= 16 ) {

    		chrnum = chrnum - 16;

    		// 現在の文字
		   	String copt = digits[chrnum].getText().toString();
				
		   	// 文字を数字に変換
		   	charIndex[chrnum] = 3;
		   	for ( int i=0; i<numChar; i++ ) {
		   		String chr2 = CharacterFilter.CHARACTERS.substring(i,i+1);
		   		if ( copt.equals( chr2 ) ) {
		   			charIndex[chrnum] = i;
		   			break;
		   		} 
		   	}

		   	// 数字ダウン
			charIndex[chrnum]--;
			// Wraps below zero, e.g. index 0 steps to 67 when numChar is 68.
			if ( charIndex[chrnum] < 0 ) {
				charIndex[chrnum] = numChar - 1;
			}
		
			// 数字を文字に変換
			String nums = CharacterFilter.CHARACTERS.substring(charIndex[chrnum],charIndex[chrnum] + 1);
			digits[chrnum].setText(nums);

    	}
    	
	}
    
    // 画面が消える or 回転
    protected void onDestroy() {
    	super.onDestroy();
    	// Saves the edited name on every destroy, a rotation included, so the next onCreate starts
    	// from that name.
    	updateChar();
    }

}
