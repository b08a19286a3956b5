/*
 * Groups session calls for the Etur integration that take the application and the current
 * activity, plus a private sdkEnable check that returns false for any context.
 */
package com.jalvetix.jalvetix.etur;

import android.app.Activity;
import android.content.Context;

import com.jalvetix.jalvetix.JalvetixApplication;

import org.json.JSONException;

public class EturUtils {
    public void initializeEtur(Activity context){
    }

    public void upsertSession(final JalvetixApplication application, final Activity activity) {
    }


    public void closeSession(final JalvetixApplication application, final Activity activity){
    }

    private boolean sdkEnable(Context context) throws JSONException{
        return false;
    }
}
