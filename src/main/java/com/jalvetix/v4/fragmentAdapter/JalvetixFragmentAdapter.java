/*
 * Supplies the four pages of a pager from fragments built once in the constructor and returned as
 * the same instances for positions 0 to 3. The constructor also registers a store-change listener
 * on the JalvetixConfig singleton that starts a deal load through DealsList. When a current store
 * is already known, it starts one more load after a 100 ms timer. getItemPosition answers
 * POSITION_NONE, so the pager treats every page as changed whenever notifyDataSetChanged runs.
 */
package com.jalvetix.v4.fragmentAdapter;

import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalvetix.v4.fragment.CategoriesFragment;
import com.jalvetix.v4.fragment.DealsFragment;
import com.jalvetix.v4.fragment.FiltrosCercaDeMiFragment;
import com.jalvetix.v4.fragment.MapaFragment;
import com.jalvetix.v4.listener.JalvetixStoreListener;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.LogGrp;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class JalvetixFragmentAdapter extends FragmentPagerAdapter {
	private FragmentActivity parent;
	public DealsFragment dealsFragment;
	public CategoriesFragment categoriesFragment;
	public MapaFragment mapaFragment;
	public FiltrosCercaDeMiFragment fcdmfragment;

	public JalvetixFragmentAdapter(FragmentManager fm, FragmentActivity parentActivity) {
		super(fm);			
		setParent(parentActivity);
		
		this.dealsFragment = DealsFragment.newInstance(getParent());
		this.dealsFragment.setRetainInstance(false);
		this.categoriesFragment = new CategoriesFragment();
        this.categoriesFragment.setRetainInstance(false);
		this.mapaFragment = new MapaFragment(getParent());
		this.mapaFragment.setRetainInstance(false);
		this.fcdmfragment = new FiltrosCercaDeMiFragment(getParent());

		// The listener calls getParent only when a store change fires, so it uses the activity
		// last given to setParent, not necessarily the one passed to this constructor.
		JalvetixConfig.getInstance().setJalvetixStoreListener(new JalvetixStoreListener() {
			@Override
			public void onStoreChanged(Store newStore) {
				LogGrp.d("Iniciamos carga de deals por cambio de store");
				DealsList.getInstance().iniciarCargaDeDeals(getParent());
			}
		});

		if (JalvetixConfig.getInstance().getCurrentStore(parentActivity.getBaseContext()) != null){
			// With both arguments at 100 and an empty onTick, this timer only delays the first
			// deal load until about 100 ms after construction.
			new CountDownTimer(100, 100) {
				@Override
				public void onTick(long l) {
				}

				@Override
				public void onFinish() {
					DealsList.getInstance().iniciarCargaDeDeals(getParent());
				}
			}.start();
		}
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return this.categoriesFragment;
		    case 1:
		        return this.dealsFragment;
		    case 2:
		        return this.mapaFragment;
		    case 3:
		        return this.fcdmfragment;
		    // Positions outside 0 to 3 get null; getCount returning 4 keeps the pager inside that
		    // range.
		    default:
		        return null;
		}
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public FragmentActivity getParent() {
		return parent;
	}

	public void setParent(FragmentActivity parent) {
		this.parent = parent;
	}
}
