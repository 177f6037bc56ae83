/*
 * Gives HomeView the application's UI and parameter modules, each read from the context on every
 * call.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;

public class HomeVM
        implements ViewModel {

    UIModule uiModule() {
        return ZalvoTorApp.context().getUiModule();
    }

    ParameterModule parameterModule() {
        return ZalvoTorApp.context().getParameterModule();
    }


}
