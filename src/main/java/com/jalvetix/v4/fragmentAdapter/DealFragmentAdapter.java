package com.jalvetix.v4.fragmentAdapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvetix.v4.fragment.DetalleDealFragment;
import com.jalvetix.v4.model.Deal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pager over a list of deals that keeps every detail fragment it builds, keyed by position, and
 * hands back the same instance on later requests until setDeals replaces the list.
 */
public class DealFragmentAdapter extends FragmentStatePagerAdapter {
	
    private ArrayList<Deal> deals;
    private Activity ctx;
    private Map<Integer,DetalleDealFragment> detallesCreados = new HashMap<Integer,DetalleDealFragment>();
    public DetalleDealFragment df;

    public DealFragmentAdapter(FragmentManager fm,Activity context, ArrayList<Deal> planes) {
    	super(fm);    	
    	this.setDeals(planes);     
		this.ctx = context;		
    }

    @Override
    public Fragment getItem(int position) {          	
    	// A position is built only once; later calls return the cached fragment.
    	if (this.detallesCreados.containsKey(position)){
    		return this.detallesCreados.get(position);
    	}
    	else{
			try {
				this.df = new DetalleDealFragment(this.ctx,this.getDeals().get(position),position);
				this.detallesCreados.put(position, this.df);

			} catch (Exception e) {
			}

		return this.df;
    	}
    }

    @Override
    public int getCount() {
        // A null deal list counts as empty.
        return (this.getDeals() == null )? 0 : this.getDeals().size();
    }

	public ArrayList<Deal> getDeals() {
		return this.deals;
	}

    @Override
    public int getItemPosition(Object object) {
        // Every notifyDataSetChanged makes the pager re-request all pages.
        return POSITION_NONE;
    }

	public void setDeals(ArrayList<Deal> deals) {
		this.deals = deals;
		// Fragments built for the old list no longer match their positions.
		this.detallesCreados.clear();
	}
    
}
