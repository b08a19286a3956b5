/*
 * Timed service: 20 seconds after each start, when the intent's "type" extra is 1, it finishes
 * DetalleDealActivity.mySelfActivity and every activity in JalvetixConfig's shoppingActivitys
 * list. Any other type does nothing when the timer ends. onBind returns null, so it can only be
 * started, not bound.
 */
package com.jalvetix.jalvetix;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class CheckService extends Service {

	HomeActivity activity;
	CountDownTimer timer;
	int type = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// Missing extras are ignored and type keeps its previous value, 0 on the first start.
			type = intent.getExtras().getInt("type");
		} catch (Exception e1) {
		}

		// Runs 20000 ms in total; the 1000 ms ticks do nothing, and only onFinish acts.
		timer = new CountDownTimer(20000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				if (type != 0) {
					if (type == 1) {
						if (DetalleDealActivity.mySelfActivity != null) {
							try {
								DetalleDealActivity.mySelfActivity.finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						for (int i = 0; i < JalvetixConfig.getInstance().shoppingActivitys.size(); i++) {
							JalvetixConfig.getInstance().shoppingActivitys.get(i).finish();
						}						
					}
				}
			}
		}.start();
	}

	@Override
	public void onDestroy() {
		// Cancelling stops onFinish from closing activities after the service is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogGrp.d("ONLOWMEMORY");
	}

}
