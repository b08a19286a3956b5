/*
 * Title-less dialog whose layout holds an icon, a title, a message and three buttons. showSimple
 * shows only the ok button, and showMultiple shows yes and no instead. Both methods set the
 * visibility of every button on each call, so one instance can switch between the two modes. Both
 * also pass the same listener to all visible buttons, so the listener must tell them apart by the
 * clicked view.
 */
package com.jalvetix.v4.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.jalvetix.jalvetix.R;

public class JalvetixAlert extends Dialog{
	public Dialog 							d;
	private RobotoButton 					yes, no, ok;
	private RobotoTextView 					titlealert, messagealert;
	private ImageView 						imagealert;
	private View.OnClickListener 			escolta;
	private Integer 						icon;
	private String 							title, message;
	private int 							tipusAlerta;

	
	public JalvetixAlert(Context ctx) {
		super(ctx);
		// Must come before setContentView, because the platform rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertlayout);
		
		this.yes = 			(RobotoButton) 		findViewById(R.id.buttonyes);
		this.no = 			(RobotoButton) 		findViewById(R.id.buttonno);
		this.ok = 			(RobotoButton) 		findViewById(R.id.buttonok);
		this.imagealert = 	(ImageView) 		findViewById(R.id.ImageAlert);
		this.titlealert = 	(RobotoTextView) 	findViewById(R.id.titleAlert);
		this.messagealert = (RobotoTextView) 	findViewById(R.id.messageAlert);
	}

	public void showSimple(View.OnClickListener escolta, Integer icon, String title, String message, String button1) {
		this.escolta = escolta;
		this.icon = icon;
		this.title = title;
		this.message = message;


		// A null icon hides the image view entirely instead of leaving an empty slot.
		if (icon!=null) {
			imagealert.setVisibility(View.VISIBLE);	
			imagealert.setImageResource(icon);
		}else {
			imagealert.setVisibility(View.GONE);
		}

		titlealert.setText(title);		
		messagealert.setText(message);		

		yes.setVisibility(View.GONE);
		no.setVisibility(View.GONE);
		ok.setVisibility(View.VISIBLE);
		ok.setText(button1);
		ok.setOnClickListener(escolta);

		// The dialog shows itself here, so callers only need to call showSimple or showMultiple.
		show();
	}
	
	public void showMultiple(View.OnClickListener escolta, Integer icon, String title, String message, String button1, String button2) {
		this.escolta = escolta;
		this.icon = icon;
		this.title = title;
		this.message = message;


		if (icon!=null) {
			imagealert.setVisibility(View.VISIBLE);
			imagealert.setImageResource(icon);
		} else {
			imagealert.setVisibility(View.GONE);
		}

		titlealert.setText(title);		
		messagealert.setText(message);		

		// Mostramos les opcions
		ok.setVisibility(View.GONE);
		yes.setVisibility(View.VISIBLE);
		no.setVisibility(View.VISIBLE);

		// Seteamos textos
		yes.setText(button1);
		yes.setOnClickListener(escolta);
		
		no.setText(button2);
		no.setOnClickListener(escolta);


		show();
	}
}
