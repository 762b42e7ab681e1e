/*
 * Stand-in for the plugin SDK's plugin manager (not served here). No plugin is registered, so it
 * parses no view item, creates no widget and adds nothing to a view's JavaScript scope.
 */
package com.journeyapps;

import android.content.Context;

import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ui.ParserPluginManager;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.XmlViewParser;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public class PluginManager implements ParserPluginManager {
    private static PluginManager instance;

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void registerPlugins() {
    }

    public void initialize() {
    }

    @Override
    public ViewItem loadItem(XmlViewParser parser, Element element) {
        return null;
    }

    public Widget createWidget(WidgetEnvironment environment, ViewItem item) {
        return null;
    }

    public void initializeJavaScript(org.mozilla.javascript.Context context, Scriptable scope) {
    }
}
