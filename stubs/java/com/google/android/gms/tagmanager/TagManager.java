// Stand-in for Google Tag Manager: containers come from a default container file in res/raw.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One per process. There is no Tag Manager server: a container holds exactly the values of its
 * default container resource, a flat JSON object of strings.
 */
public final class TagManager {

	private static TagManager instance;

	private final Context context;
	private final DataLayer dataLayer = new DataLayer();
	private boolean verboseLoggingEnabled;

	private TagManager(Context context) {
		this.context = context;
	}

	public static synchronized TagManager getInstance(Context context) {
		if (instance == null) {
			Context application = context.getApplicationContext();
			instance = new TagManager(application != null ? application : context);
		}
		return instance;
	}

	public void setVerboseLoggingEnabled(boolean enable) {
		// Only the flag is kept and nothing logs, unlike the real manager.
		verboseLoggingEnabled = enable;
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	/**
	 * Reads the resource when the result is awaited. A resource that cannot be read or is not a
	 * JSON object is a packaging fault and throws IllegalStateException.
	 */
	public PendingResult<ContainerHolder> loadContainerDefaultOnly(String containerId, final int defaultContainerResourceId) {
		// The container id is ignored here, unlike the real manager, which loads that container.
		return new PendingResult<ContainerHolder>() {
			@Override
			public ContainerHolder await() {
				return new ContainerHolder(new Container(readValues(defaultContainerResourceId)));
			}
		};
	}

	private Map<String, String> readValues(int resourceId) {
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
			Map<String, String> values = new HashMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				values.put(key, json.getString(key));
			}
			return values;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the default container", e);
		} catch (JSONException e) {
			throw new IllegalStateException("The default container is not a JSON object", e);
		}
	}
}
