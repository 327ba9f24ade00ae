// Stand-in for the suite's library (com.valtarex.lib): reads the strings of a named ResourceBundle.
package com.valtarex.lib.util;

import java.util.ResourceBundle;

public class ResourceManager
{
    private final ResourceBundle bundle;

    private ResourceManager(String bundleName)
    {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static ResourceManager getManager(String bundleName)
    {
        return new ResourceManager(bundleName);
    }

    public String getString(String key)
    {
        return bundle.getString(key);
    }
}
