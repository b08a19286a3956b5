/*
 * Shows the "near me" filter panel: a list of the filters held by JalvetixConfig, shown through
 * FiltrosAdapter, with clear and apply buttons, a close icon and header texts. The context comes
 * from the constructor, or from getActivity() in onCreateView when it is still null, and
 * onCreateView uses it to build the list. onResume sets the header and button labels from
 * resources. The buttons, the close icon and the adapter are public fields, and this code sets no
 * listeners on them.
 */
package com.jalvetix.v4.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.adapters.FiltrosAdapter;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class FiltrosCercaDeMiFragment extends Fragment {

	View mainView;
	public RobotoButton limpiar, aplicar;
	public RobotoTextView cerraricon;
	public FiltrosAdapter fAdapter;
	private Activity ctx;
	ListView filtroslistview;
	RobotoTextView mapsHeadercercademi, filtros;

	public FiltrosCercaDeMiFragment() {
		// getActivity() is null before the fragment is attached, so this constructor leaves ctx
		// null, and onCreateView takes the activity then.
		if (ctx==null) {
			ctx = getActivity();
		}
	}

	/**
	 * A fragment made here loses ctx if the system recreates it through the no-argument
	 * constructor; onCreateView then falls back to getActivity().
	 */
	public FiltrosCercaDeMiFragment(Activity ctx) {
		this.ctx = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (ctx==null) {
			ctx = getActivity();
		}
		mainView = inflater.inflate(R.layout.filtroscercademi, null);

		limpiar = (RobotoButton) mainView.findViewById(R.id.limpiarfiltros);
		cerraricon = (RobotoTextView) mainView.findViewById(R.id.cerraricon);
		aplicar = (RobotoButton) mainView.findViewById(R.id.aplicarfiltros);
		filtroslistview = (ListView) mainView.findViewById(R.id.listafiltroscercademilistview);
		mapsHeadercercademi = (RobotoTextView) mainView.findViewById(R.id.mapsHeadercercademi);
		filtros = (RobotoTextView) mainView.findViewById(R.id.filtros);
		setFiltrosAdapter(ctx);
		return mainView;
	}
	
	/**
	 * The list is rebuilt from the filters held by JalvetixConfig. It needs the view to be
	 * created first.
	 */
	public void setFiltrosAdapter(Context ctx){
		// With a null context the list keeps whatever adapter and visibility it already had.
		if (ctx != null) {
			fAdapter = new FiltrosAdapter(JalvetixConfig.getInstance().getFiltros(), ctx);
			filtroslistview.setAdapter(fAdapter);
			filtroslistview.setVisibility(View.VISIBLE);
			fAdapter.notifyDataSetChanged();

		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any exception, such as a null ctx, is swallowed and leaves the labels as the layout set
		// them.
		try {
			mapsHeadercercademi.setText(ctx.getResources().getString(R.string.map_cercademi));
			limpiar.setText(ctx.getResources().getString(R.string.directoryfilter_clearbutton));
			aplicar.setText(ctx.getResources().getString(R.string.directoryfilter_applybutton));
			filtros.setText(ctx.getResources().getString(R.string.directoryfilter_title));
			
		} catch (Exception e){}
	}
	
}
