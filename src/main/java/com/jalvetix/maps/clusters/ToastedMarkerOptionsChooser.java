/*
 * Picks the marker icon for each clusterkraf point. Groups of more than one point get a copy of a
 * round drawable with their count drawn on it. Single points get an icon chosen from their deal's
 * main category and cached per key in categoryIcons. When the weakly held context is gone, choose
 * leaves the marker options untouched.
 */
package com.jalvetix.maps.clusters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Deal;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Muestra o clusters o puntos solos.
 */

public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {

	private final WeakReference<Context> contextRef;

	private final Paint clusterPaintSmall;
	private final Paint clusterPaintMedium;
	private final Paint clusterPaintLarge;
	
	private Map<String, Bitmap> categoryIcons = new HashMap<String, Bitmap>();
	
	GoogleMap mapa;

	public ToastedMarkerOptionsChooser(Context context, GoogleMap map) {
		this.contextRef = new WeakReference<Context>(context);
		clusterPaintMedium = new Paint();
		clusterPaintMedium.setAlpha(255);
		clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
		clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		// The small and large paints start as copies of the medium one, so they share its
		// alignment and typeface; colour and size are set on each draw.
		clusterPaintSmall = new Paint(clusterPaintMedium);
		clusterPaintLarge = new Paint(clusterPaintMedium);
		this.mapa = map;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		Context context = contextRef.get();
		if (context != null) {
			Resources res = context.getResources();
			// A size above one means a cluster; a single point uses its category icon instead.
			boolean isCluster = clusterPoint.size() > 1;
			BitmapDescriptor icon = null;
			if (isCluster) { // Si es un cluster
				res.getQuantityString(R.plurals.count_points, clusterPoint.size(),
						clusterPoint.size());
				icon = BitmapDescriptorFactory.fromBitmap(getClusterBitmap(res,R.drawable.newrodona, clusterPoint.size()));
			} else { // Si es un solo punto
				// A single point's tag must be a JalvetixPoi, or the cast fails.
				JalvetixPoi data = (JalvetixPoi) clusterPoint.getPointAtOffset(0).getTag();
				icon = BitmapDescriptorFactory.fromBitmap(getIconoResource(data.getDeal()));
			}
			markerOptions.icon(icon);
			// Anchors the icon at its bottom centre, so the pin's tip sits on the position.
			markerOptions.anchor(.5f, 1f);
		}
	}

	@SuppressLint({ "NewApi", "NewApi" })
	private Bitmap getClusterBitmap(Resources res, int resId, int count) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Decoding mutable lets the canvas draw on the bitmap directly; otherwise the
			// ARGB_8888 copy below is made.
			options.inMutable = true;
		}
		
		Bitmap copy = BitmapFactory.decodeResource(res, resId, options);
		
		if (!copy.isMutable()) {
			copy = copy.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas canvas = new Canvas(copy);
		Paint paint;
		float y;
		// The count picks the paint and baseline: 42 uses the large paint at 41% of the height,
		// 250 the medium at 37%, 1500 the small at 43%. All three get the same colour and text
		// size here, so only the baseline differs.
		if (count < 100) {
			paint = clusterPaintLarge;
			y = copy.getHeight() * .41f;
		} else if (count < 1000) {
			paint = clusterPaintMedium;
			y = copy.getHeight() * .37f;
		} else {
			paint = clusterPaintSmall;
			y = copy.getHeight() * .43f;
		}
		paint.setColor(contextRef.get().getResources().getColor(R.color.jalvetix_blue));
		paint.setTextSize(contextRef.get().getResources().getDimension(R.dimen.cluster_textsize));
		// The x position is half the width, which centres the text because the paints use
		// Align.CENTER.
		canvas.drawText(String.valueOf(count), copy.getWidth() * .50f, y, paint);
		// A new bitmap is decoded for every cluster; only single-point icons are cached.
		return copy;
	}
	
	public Bitmap getIconoResource(Deal d) {
		Bitmap b = null;
		String id = d.getMainCategory();
		Context c = contextRef.get();
		// Travel deals with the hotel attribute get the hotel icon, so they are cached apart.
		String key = id.equalsIgnoreCase("339") && (d.getAttributesCategory().contains("151")
				|| d.getAttributesCategory().contains("151.0")) ? id + "-151" : id;
		
		// Icons are cached by main category, travel deals also by the 339 hotel check.
		if(categoryIcons.get(key) != null)
			b = categoryIcons.get(key);
		else {
			// Main category ids map to drawables, and any unmatched id falls back to the flecha
			// drawable.
			if(id.equalsIgnoreCase("273"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionrestaurantes);
			else if(id.equalsIgnoreCase("137"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionbelleza);
			else if (id.equalsIgnoreCase("2"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionocio);
			else if (id.equalsIgnoreCase("81"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacioncursos);
			else if (id.equalsIgnoreCase("339")) {
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionviajes);
				//TODO CAMBIAR POR VALOR
				if(d.getAttributesCategory().contains("151") || d.getAttributesCategory().contains("151.0"))
					b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionhotel);
			} else if (id.equalsIgnoreCase("290"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionmoda);
			else if (id.equalsIgnoreCase("151"))
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.icoubicacionhotel);
			else
				b = BitmapFactory.decodeResource(c.getResources(),R.drawable.flecha);
			// Each key is decoded once and kept for the chooser's lifetime, since entries are
			// never removed.
			categoryIcons.put(key, b);		
		}	
		return b;
	}
}
