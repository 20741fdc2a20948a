/* Stand-in for AdvancedWebView, which no registry serves here (see README): only its Listener. */
package im.delight.android.webview;

import android.graphics.Bitmap;

public final class AdvancedWebView {

    /**
     * Cannot be built, unlike the library's view, which is a WebView subclass.
     */
    private AdvancedWebView() {
    }

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }
}
