/*
 * One no-argument callback; implementers act once the icon download has finished.
 */
package com.jalvetix.v4.listener;

/**
 * Callback for when the category marker icons have been downloaded.
 */
public interface onIconsCategoryDownloaded {
    public abstract void iconsLoaded();
}
