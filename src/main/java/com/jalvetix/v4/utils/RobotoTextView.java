/*
 * Replaces the typeface a TextView gets from its attributes with the Roboto pair JalvetixConfig
 * holds. Every constructor applies it, after super has read the layout style, so views built in
 * code and from layouts look alike.
 */
package com.jalvetix.v4.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvetix.v4.webservice.JalvetixConfig;

public class RobotoTextView extends TextView{

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configTypeface();
	}

	public RobotoTextView(Context context, AttributeSet attrs){
		super(context,attrs);
		configTypeface();
	}

	public RobotoTextView(Context context){
		super(context);
		configTypeface();
	}

	public void configTypeface(){
	    if(this.getTypeface()==null){
	        this.setTypeface(JalvetixConfig.getInstance().getRoboto());
	    } else if(this.getTypeface().getStyle()==Typeface.BOLD){
	    	this.setTypeface(JalvetixConfig.getInstance().getRobotoBold());
	    } else {
	        this.setTypeface(JalvetixConfig.getInstance().getRoboto());
	    }
	}


}
