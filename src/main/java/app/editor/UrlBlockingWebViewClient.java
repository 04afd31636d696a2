/*
 * WebView client that returns true for every navigation request reported to
 * shouldOverrideUrlLoading, so the WebView loads none of them.
 */
package app.editor;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlBlockingWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
