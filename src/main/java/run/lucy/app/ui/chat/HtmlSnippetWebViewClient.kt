/*
 * Keeps the WebView on its current page by claiming every link navigation request itself.
 */
package run.lucy.app.ui.chat

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

private class HtmlSnippetWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
}
