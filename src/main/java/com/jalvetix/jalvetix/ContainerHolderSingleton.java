/*
 * Lazily created holder for the app's Tag Manager ContainerHolder, stored through
 * setContainerHolder and read through getContainerHolder.
 */
package com.jalvetix.jalvetix;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderSingleton {

	private static ContainerHolderSingleton instance;
	private ContainerHolder containerHolder;
	
	private ContainerHolderSingleton() {
		
	}
	
	public static ContainerHolderSingleton getInstance() {
		if (instance==null) {
			instance = new ContainerHolderSingleton();
		}
		
		return instance;
	}
	
	/**
	 * If no holder is set yet, this asks the application to initContainer. It still returns null
	 * unless setContainerHolder has run by then.
	 */
	public static ContainerHolder getContainerHolder(JalvetixApplication application) {
		if (getInstance().containerHolder==null) {
			application.initContainer();
		}
		
		return getInstance().containerHolder;
	}
	
	public static void setContainerHolder(ContainerHolder c) {
		getInstance().containerHolder = c;
	}
}
