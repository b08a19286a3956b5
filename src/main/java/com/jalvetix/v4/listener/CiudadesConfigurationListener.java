/*
 * No-argument callback fired when the cities configuration changes.
 */
package com.jalvetix.v4.listener;

import java.util.EventListener;

public interface CiudadesConfigurationListener extends EventListener {
    public void onCiudadesConfigurationChanged();
}
