package com.zalvotor.ui.util;

import de.saxsys.mvvmfx.internal.viewloader.ResourceBundleManager;

/**
 * Looks texts up in the global resource bundle that ZalvoTorApp hands to mvvmFX (LangBundle).
 */
public final class MvvmFX {

    private MvvmFX() {
    }

    public static String i18n(String key) {
        // Throws MissingResourceException when the bundle has no such key.
        return ResourceBundleManager.getInstance().getGlobalResourceBundle().getString(key);
    }
}
