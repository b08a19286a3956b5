/*
 * Logs the user in again in the background using the email and password saved in
 * "JalvetixPreferences". This happens only when both are non-empty and the config already holds a
 * user. On success the task stores the returned User in JalvetixConfig. Network, API and JSON
 * errors return null and leave the config unchanged.
 */
package com.jalvetix.v4.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import org.json.JSONException;

public class LoginHelper {

	static Activity context;

	public static void doAutoLogin(Activity c) {

		SharedPreferences prefs = c.getSharedPreferences("JalvetixPreferences", Activity.MODE_PRIVATE);
		// Stored statically so the background task can pass it to loginUser, which means the most
		// recent activity given is the one used.
		context = c;

		String mail = prefs.getString("email", "");
		String pass = prefs.getString("password", "");
		if (!(mail.equals("")) && !(pass.equals("")) && JalvetixConfig.getInstance().getUser() != null) {
			LogGrp.d("HAGO AUTOLOGIN!");
			new getLogin().execute(mail, pass);
		}
	}

	public static class getLogin extends AsyncTask<String, Void, User> {

		protected User doInBackground(String... params) {
			try {
				return WSManager.getInstance().loginUser(params[0], params[1], context);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(User res) {
			if (res != null) {
				try {
					JalvetixConfig.getInstance().setUser(res);
				} catch (Exception e) {
					LogGrp.printStackTrace(e);
				}
			}
		}
	}

}
