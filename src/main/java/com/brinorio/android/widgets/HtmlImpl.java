/*
 * Shows HTML in a WebView with JavaScript enabled, loading either a URL or a file read from the
 * application. The source is formatted against a scope. loadHtml skips loading when the source
 * matches the one already loaded, so repeated refreshes do not reload the page.
 */
package com.brinorio.android.widgets;

import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ui.HtmlItem;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HtmlImpl extends Widget<HtmlItem> {

	private static final Logger log = Logger.get("HtmlImpl");
	/**
	 * The last source passed to the WebView; null until the first load.
	 */
	private String loadedSrc = null;

	public HtmlImpl(WidgetEnvironment environment, HtmlItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup container) {
	    WebView webView = inflateFormComponent(container, R.layout.form_html);
	    webView.getSettings().setJavaScriptEnabled(true);
	    setView(webView);
	    loadHtml(getSource());
	}
	
	private String getSource() {
		return item.getSrc().format(environment.getScope());
	}
	
	private void loadHtml(String source) {
		WebView webView = (WebView) view;
	    if (loadedSrc == null || !loadedSrc.equals(source)) {
	    	// The source is stored before loading, so a file that cannot be read is not tried
	    	// again until the source text changes.
	    	loadedSrc = source;
            // Any source beginning with http, including https, loads as a URL; every other source
            // names an application file.
            if (source.startsWith("http")){
	    	   webView.loadUrl(source);
            } else {
                Application app = item.getView().getApplication();
                try {
                    InputStream in = app.openFile(source);
                    byte[] html;
                    try {
                        html = IOUtils.toByteArray(in);
                    } finally {
                        in.close();
                    }
                    // The file bytes are base64-encoded and passed to loadData declared as utf-8
                    // HTML.
                    String base64 = Base64.encodeToString(html, Base64.DEFAULT);
                    webView.loadData(base64, "text/html; charset=utf-8", "base64");
                } catch (IOException e) {
                    log.warn("Unable to load HTML", e);
                }
            }
	    }
	}

	@Override
	public void refresh(Evaluable scope) {		
		super.refresh(scope);
		loadHtml(item.getSrc().format(scope));
	}
}
