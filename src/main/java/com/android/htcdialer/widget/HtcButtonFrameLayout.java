/*
 * Builds a command bar that inflates a one-button or two-button layout and labels the buttons
 * according to a style string. The style comes from the buttonStyle XML attribute at construction,
 * or later from rebuildButtons. Both paths set mButtonStyle and mButtonNum before calling
 * buildButtons, which clears all children and inflates a new layout. Callers reach the buttons
 * through getButton1View and getButton2View. Listeners set on them must be attached again after a
 * rebuild, because the old button views are removed.
 */
package com.android.htcdialer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.htcdialer.R;

public class HtcButtonFrameLayout extends RelativeLayout {
	public static final String CANCEL = "cancel";
	public static final String DONE = "done";
    public static final String OK_CANCEL = "ok_cancel";
    public static final String SAVE_CANCEL = "save_cancel";
    public static final String DONE_CANCEL= "done_cancel";
    public static final String NEXT_CANCEL= "next_cancel";
    public static final String SEND_CANCEL= "send_cancel";
	/**
	 * Style string chosen for the bar; buildButtons reads it to pick the button labels.
	 */
	protected String mButtonStyle;
	/**
	 * Holds 1 for cancel and done and 2 for every other style; it decides which layout
	 * buildButtons inflates and whether getButton2View finds anything.
	 */
	protected int mButtonNum;
    
    public HtcButtonFrameLayout(Context context) {
        this(context, null, 0);
    }

    public HtcButtonFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtcButtonFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(attrs);
    }
    
    private void init(AttributeSet attrs){
    	try {
    		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
   	             R.styleable.HtcButtonFrameLayout);			
    		mButtonStyle = attributes.getString(R.styleable.HtcButtonFrameLayout_buttonStyle);
    		// No style attribute given: fall back to the default layout
    		if(mButtonStyle == null){
    			mButtonStyle = OK_CANCEL;
    		}
    		// For example, "done" gives 1 button and "save_cancel" gives 2; an unrecognised string
    		// from XML also lands in the else branch and gets 2.
    		if(mButtonStyle.equals(CANCEL)||mButtonStyle.equals(DONE)){
    			mButtonNum = 1;
    		}else{
    			mButtonNum =2;
    		}
    	} catch (Resources.NotFoundException e) {
    		mButtonStyle = OK_CANCEL;
    		mButtonNum =2;
    		Log.e("HtcButtonFrameLayout", "attr resources not defiend, used the default button layout");
        }
      
    	// Sits outside the try so the bar is built in both the normal case and the fallback case.
    	buildButtons();
    	 
    }
   
    /**
     * Returns true only for one of the seven style constants; null and any other string give
     * false.
     */
    private boolean checkStyle(String style){
    	boolean isSuccess = false;
    	if(style == null){
    		isSuccess = false;
    	}else if(CANCEL.equals(style)||DONE.equals(style) || OK_CANCEL.equals(style)||SAVE_CANCEL.equals(style) ||
    	   DONE_CANCEL.equals(style)||NEXT_CANCEL.equals(style)|| SEND_CANCEL.equals(style)){
    		isSuccess = true;
    	}
    	return isSuccess;
    }
    
    /**
     * A null or unknown style is ignored silently, so the current buttons stay in place.
     */
    public void rebuildButtons(String style){
    	if(checkStyle(style)){
	    	mButtonStyle = style;
	    	if(mButtonStyle.equals(CANCEL)||mButtonStyle.equals(DONE)){
	    		mButtonNum =1;
	    	}else{
	    		mButtonNum =2;
	    	}
	    	buildButtons();
    	}
    }
    
    private void buildButtons(){
    	this.setBackgroundResource(com.htc.R.drawable.common_main_panel_navbar);
    	Context context = getContext();
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Clears earlier children so a rebuild replaces the bar instead of stacking a second one.
    	this.removeAllViews();
    	if(mButtonNum == 1){
    		// Inflated with attachToRoot false and then added explicitly so it fills this layout.
    		View v = inflater.inflate(com.htc.R.layout.cmd_bar_1, this, false);
            Button btn1 = (Button)v.findViewById(com.htc.R.id.cmd_bar_btn_1);
            if(mButtonStyle.equals(CANCEL)){
            	btn1.setText(context.getString(R.string.noButton));
            }else if(mButtonStyle.equals(DONE)){
            	btn1.setText(context.getString(R.string.htc_done));
            }else{
            	btn1.setText(context.getString(R.string.noButton));
            }
    		this.addView(v,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    	}else{
    		View v = inflater.inflate(com.htc.R.layout.cmd_bar_2, this, false);
            Button btn1 = (Button)v.findViewById(com.htc.R.id.cmd_bar_btn_1);
            Button btn2 = (Button)v.findViewById(com.htc.R.id.cmd_bar_btn_2);
            
            if(mButtonStyle.equals(OK_CANCEL)){
            	btn1.setText(context.getString(R.string.yesButton));
            	btn2.setText(context.getString(R.string.noButton));
	        }else if(mButtonStyle.equals(SAVE_CANCEL)){
	        	btn1.setText(context.getString(R.string.button_save));
            	btn2.setText(context.getString(R.string.noButton));
	        }else if(mButtonStyle.equals(NEXT_CANCEL)){
	        	btn1.setText(context.getString(R.string.nextButton));
            	btn2.setText(context.getString(R.string.noButton));
	        }else if(mButtonStyle.equals(DONE_CANCEL)){
	        	btn1.setText(context.getString(R.string.doneButton));
            	btn2.setText(context.getString(R.string.noButton));
	        }else if(mButtonStyle.equals(SEND_CANCEL)){
	        	btn1.setText(context.getString(R.string.doneButton));
            	btn2.setText(context.getString(R.string.noButton));
	        }else{
	        	btn1.setText(context.getString(R.string.button_save));
            	btn2.setText(context.getString(R.string.noButton));
	        }
    		this.addView(v,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
    	}	  
    }
    
    /**
     * The button is looked up by id on each call, so this returns the button from the most recent
     * build.
     */
    public View getButton1View() {
		return findViewById(com.htc.R.id.cmd_bar_btn_1);
	}
    
    public View getButton2View() {
		View v = null;
		// The one-button layout has no second button, so this returns null there and callers must
		// check for null before using it.
		if(mButtonNum !=1){
			v = findViewById(com.htc.R.id.cmd_bar_btn_2);
		}
		return v;
	}
       
}
