/*
 * Serves the about screen's version text: getVersion reads the "version" property from the
 * application context's configuration each time it is called.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;

/**
 * @description An about view model.
 */
public class AboutVM implements ViewModel {

	public void initializeData() { }

	public String getVersion(){
		return context().getConfiguration()
				.getProperty("version");
	}

	ApplicationContext context() { return ZalvoTorApp.context(); }

}
