/*
 * Callback that receives a deal update as three lists: every deal, the daily ones and the
 * outlet-daily ones.
 */
package com.jalvetix.v4.listener;

import com.jalvetix.v4.model.Deal;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public interface DealDataSourceListener extends EventListener {
    public void dealsUpdated(List<Deal> allDeals, ArrayList<Deal> daily, ArrayList<Deal> outletDaily);
}
