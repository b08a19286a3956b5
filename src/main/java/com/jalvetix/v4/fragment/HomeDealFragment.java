package com.jalvetix.v4.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.utils.RobotoTextView;

public class HomeDealFragment extends Fragment {

    /**
     * The deal is set only through newInstance, kept in the arguments so that a fragment the
     * system recreates has it too, and must be non-null when the view is created.
     */
    private Deal currentDeal;

    public static HomeDealFragment newInstance(Deal deal){
        HomeDealFragment homeDealFragment = new HomeDealFragment();
        Bundle args = new Bundle();
        args.putSerializable("deal", deal);
        homeDealFragment.setArguments(args);
        return homeDealFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_deal_fragment_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RobotoTextView title = (RobotoTextView) view.findViewById(R.id.homeDealFragmentTitle);
        currentDeal = (Deal) getArguments().getSerializable("deal");
        // If currentDeal is null, this call throws.
        title.setText(currentDeal.getTitle());
    }

}
