/*
 * Dialog styled with R.style.NewDialog that shows a spinner-only progress indicator. Every show
 * overload ends in the six-argument version, which builds a second MyProgressDialog from the
 * stored context, adds a ProgressBar, shows it and keeps it in d. amaga dismisses that inner
 * dialog, and the cancel flag decides whether the back key closes a dialog.
 */
package com.jalvetix.v4.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvetix.jalvetix.R;

/**
 * Customized ProgressDialog
 * 
 *
 */
public class MyProgressDialog extends Dialog {
    	/**
    	 * Inner dialog from the latest show call; amaga dismisses and clears it, and a second show
    	 * before amaga replaces the reference.
    	 */
    	MyProgressDialog d;
    	/**
    	 * When false, onBackPressed swallows the back key; show copies it into each inner dialog.
    	 */
    	public boolean cancel = false;
    	Context ctx;

        public MyProgressDialog(Context context){
                super(context,R.style.NewDialog);
                ctx = context;
        }

        public MyProgressDialog(Context context, boolean cancel){
            super(context,R.style.NewDialog);
            this.setCancelable(cancel);
            this.cancel = cancel;
            ctx = context;
    	}
        
        public MyProgressDialog show(Context context, CharSequence title, CharSequence message){
                return show(context, title, message, false);
        }
        
        public void onBackPressed(){
        	if (cancel){
        		super.onBackPressed();
        	}
        }
        
        public MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate){
        	// Each overload makes this outer instance non-cancelable, though the dialog that is
        	// displayed is the inner one, d.
        	this.setCancelable(false);
                return show(context, title, message, indeterminate, true, null);
        }

        public MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,  boolean cancelable){
        	this.setCancelable(false);
                return show(context, title, message, indeterminate, cancelable, null);
        }

        public MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
        {
        	this.setCancelable(false);
                // The inner dialog is built from ctx, the constructor's context, while the context
                // argument only builds the ProgressBar.
                d = new MyProgressDialog(ctx);
                d.setTitle(title);
                
                d.setCancelable(cancelable);
                // The back-key flag comes from this instance, while cancelable from the arguments
                // sets setCancelable; the four-argument overload always passes true.
                d.cancel = cancel;
                d.setOnCancelListener(cancelListener);
                /* The next line will add the ProgressBar to the dialog. */
                d.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                d.show();

                return d;
        }
        
        public MyProgressDialog amaga(){
        	
        	try {
        	// Returns null after a successful dismiss; if dismiss throws, including when d is
        	// still null, the exception is printed and the current d is returned.
        	d.dismiss();
        	d = null;
        	} catch (Exception eio){
        		eio.printStackTrace();
        	}
        	
        	return d;
        }
        
        public void mostra(){
        	this.setCancelable(false);
        	// Goes through the three-argument overload, so the inner dialog has an empty title and
        	// cancelable set to true.
        	show(ctx,"","");
        }


}
