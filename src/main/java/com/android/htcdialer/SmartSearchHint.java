/*
 * Hint screen sized to the display width minus a dialog margin on each side. It shows two hint
 * lines, each with a green quoted keyword between two text halves, and it closes when the search
 * key is pressed.
 */
package com.android.htcdialer;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the smart search hints.
 */
public class SmartSearchHint extends Activity{

	@Override
	public void onCreate (Bundle icicle) {
		super.onCreate (icicle);

		setContentView (R.layout.smart_search_hint); 
		
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        View adnRoot = findViewById(R.id.adnRoot);
        ViewGroup.LayoutParams params = adnRoot.getLayoutParams();
        int dialogMargin = (int) getResources().getDimension(R.dimen.dialog_margin);
        // Example: a 480-pixel-wide display with a 20-pixel dialog_margin gives a width of 440.
        params.width = dm.widthPixels - 2 * dialogMargin;
        adnRoot.setLayoutParams(params);        
		// Html.fromHtml renders the font tag as green text; the resource strings are inserted as
		// they are, so any markup inside them is rendered too.
		Spanned hintText = Html.fromHtml(
				getString(R.string.smart_search_hint2_1)+
				" \"<font color = \"#33CC00\">"+
				getString(R.string.smart_search_hint_number)+
				"</font>\" "+
				getString(R.string.smart_search_hint2_2));

		TextView hintView = (TextView)findViewById(R.id.hint2);
		hintView.setText(hintText);		

		hintText = Html.fromHtml(
				getString(R.string.smart_search_hint3_1)+
				" \"<font color = \"#33CC00\">"+
				getString(R.string.smart_search_hint_name)+
				"</font>\" "+
				getString(R.string.smart_search_hint3_2));
		hintView = (TextView)findViewById(R.id.hint3);
		hintView.setText(hintText);
	
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Android 15's window tracks no search key press, and only a tracked release reaches
		// onSearchRequested.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override  
	public boolean onSearchRequested() {  
		// Closes the screen instead of opening search; returning true marks the request as
		// handled.
		finish();
		return true;
	}
}
