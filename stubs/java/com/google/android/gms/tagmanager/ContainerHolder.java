// Stand-in for Google Tag Manager: holds the loaded container.
package com.google.android.gms.tagmanager;

public final class ContainerHolder {

	private final Container container;

	ContainerHolder(Container container) {
		this.container = container;
	}

	public Container getContainer() {
		return container;
	}
}
