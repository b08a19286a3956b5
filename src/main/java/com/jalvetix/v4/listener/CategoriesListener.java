/*
 * Callback told whether category loading succeeded, through the loaded flag.
 */
package com.jalvetix.v4.listener;

import java.util.EventListener;

public interface CategoriesListener extends EventListener {
    public void onCategoriesLoaded(boolean loaded);
}
