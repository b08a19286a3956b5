package com.jalvetix.v4.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches one map icon per category in the background and keeps the results in the static icons
 * map.
 */
public class IconoDownloader {


	public static HashMap<String,Bitmap> icons = new HashMap<String, Bitmap>();
	static List<String> ids = new ArrayList<String>();
	static int contador = 0;

	/**
	 * Clears the id list, then starts one AsyncTask per category. The downloads can finish in any
	 * order.
	 */
	public  static void download( Context ctx,String typefolder) {
		ids.clear();
		contador = 0;
		for (int z = 0 ; z <JalvetixConfig.getInstance().getCategorias().size();z++) {
			// Category "1740" gets no icon.
			if (!JalvetixConfig.getInstance().getCategorias().get(z).getId().equalsIgnoreCase("1740"))
				ids.add(JalvetixConfig.getInstance().getCategorias().get(z).getId());
		}
		for (int z = 0 ; z <ids.size();z++) {
				// Se crea una nueva tarea para descargar el bitmap
				IconoDownloader.BitmapDownloaderTask task = new IconoDownloader.BitmapDownloaderTask(null);
				// Se lanza la tarea para ejecutarse de manera asíncrona
				task.execute(getUrl(ids.get(z), ctx,typefolder));

		}
	}

	public static String getUrl(String id,Context ctx, String typeFolder) {		

		// For example, id "12" with folder "pins" gives the urlimagesmapa base followed by
		// /pins/12.png.
		return ctx.getResources().getString(R.string.urlimagesmapa)+"/"+typeFolder+"/"+  id+".png";
	}
	
	/**
	 * Método que a través de una URL descarga el bitmap
	 * @param url de donde se descargará el bitmap
	 * @return bitmap descargado
	 */
	static Bitmap downloadBitmap(String url) {
		// Returns null for a non-200 status, a missing entity, an undecodable image or any
		// exception. The client is closed on every path. It blocks on the network, so it runs from
		// doInBackground.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest); 
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url); 
				return null;
			}  
			HttpEntity entity = response.getEntity();
			if (entity != null) { 
				InputStream inputStream = null;
				try { 
					inputStream = entity.getContent();
					return BitmapFactory.decodeStream(inputStream); 
				} finally {
					if (inputStream != null) {
						inputStream.close();  
					}
					entity.consumeContent();
				}
			}
		}catch (Exception e) {
			getRequest.abort();
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}

	/**
	 * Clase de tarea asíncrona que se encarga de la descarga de los bitmaps a través de su URL 
	 * y de guardarlos en el mapa de iconos
	 */
	static class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {  
		private final WeakReference<ImageView> imageViewReference;
		private String url;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Método llamado en segundo plano para realizar la descarga del bitmap dada la URL del mismo
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadBitmap(params[0]);
		}

		/**
		 * Método que, una vez descargado el bitmap, lo guarda en el mapa de iconos
		 * con el id de la categoría como clave
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task stores null rather than the bitmap.
			if (isCancelled()) {
				bitmap = null;
			}
			try {
			// The key is the tenth '/'-separated piece of the URL with the suffix stripped. Failed
			// downloads are stored under their key as null.
			icons.put(url.split("/")[9].replaceAll(".png", ""), bitmap);
			System.out.println("url icon " +url.split("/")[9].replaceAll(".png", ""));
			// onPostExecute runs on the main thread, so only that thread changes the map and the
			// counter. Failures are counted too.
			contador++;
			}catch (Exception eio) {
				LogGrp.printStackTrace(eio);
				contador++;
				LogGrp.e( "error la descargar icono");
				
			}

			// Reached once every started task has reported, whether it succeeded or not.
			if (contador == ids.size() || contador>ids.size()) {
				System.out.println("Update icons");
			}
		}  
	}
	

}
