package com.jalvetix.v4.utils;

/**
 * Kept by JalvetixConfig (static dm) and created in its constructor; no member is used. It must not
 * call JalvetixConfig.getInstance(), which is still being built at that point.
 */
public class DrawableManager {
}
