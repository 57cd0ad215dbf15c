/*
 * Shows the source page of a failed download task in an embedded WebView so the page can be opened
 * by hand, and then captures it for the download. The Retry button injects a script from assets
 * and polls the page until the script publishes a result. A usable result is saved with the site's
 * cookies and user agent, the task is queued again, the download service is started and the queue
 * page is shown. A shared generation counter is bumped by every page start, session clear, new
 * capture and destroy, so callbacks from an older run do nothing. The capturing, pageError and
 * closed flags decide when Retry is enabled.
 */
package hu.landalio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SourceBrowserActivity extends Activity {
    /**
     * Schedules the delayed poll retries; onDestroy removes every callback posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView browser;
    private TextView status;
    private Button retry;
    private String id, source;
    private boolean capturing, pageError, closed;
    /**
     * Each async capture step records the value it started with and stops once this has moved on.
     */
    private int generation;

    private int dp(int value) {
        // Converts dp to pixels, for example dp(12) is 24 px at density 2.0.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String t(String key) {
        return Texts.t(this, key);
    }

    @Override
    public void onCreate(Bundle state) {
        String theme = DownloadStore.prefs(this).getString("theme", "current");
        // Applied before super.onCreate so the chosen theme is in place before any view is built.
        setTheme(theme.equals("light")
            ? R.style.AppTheme_Light
            : theme.equals("black") ? R.style.AppTheme_Black : R.style.AppTheme);
        super.onCreate(state);
        id = getIntent().getStringExtra("id");
        JSONObject task = SourceSession.failedTask(this, id);
        // With no failed task for this id, or before the welcome step is done, the activity closes
        // without building UI; the return keeps source from staying null below.
        if (task == null || !AppContent.welcomed(this)) {
            finish();
            return;
        }
        // The canonical form is what every later comparison with page URLs uses.
        source = SourceSession.canonical(task.optString("source"));
        SourceSession.cleanup(this);
        int background = theme.equals("light")
            ? Color.WHITE
            : theme.equals("black") ? Color.BLACK : Color.rgb(11, 17, 16);
        int text = theme.equals("light")
            ? Color.rgb(21, 34, 27)
            : Color.WHITE;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        root.setBackgroundColor(background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        TextView title = new TextView(this);
        title.setText(t("sourceBrowser"));
        title.setTextSize(20);
        title.setTextColor(text);
        root.addView(title);
        TextView subtitle = new TextView(this);
        subtitle.setText(Uri.parse(source).getHost());
        subtitle.setTextSize(13);
        subtitle.setTextColor(text);
        root.addView(subtitle);
        status = new TextView(this);
        status.setTag("source-browser-status");
        status.setText(t("sourceBrowserNote"));
        status.setTextSize(13);
        status.setTextColor(text);
        status.setPadding(0, dp(8), 0, dp(6));
        root.addView(status);
        retry = new Button(this);
        retry.setTag("source-browser-retry");
        retry.setText(t("sourceBrowserRetry"));
        // Stays disabled until onPageFinished reports the source page itself loaded without error.
        retry.setEnabled(false);
        retry.setOnClickListener(view -> capture());
        root.addView(retry);
        LinearLayout actions = new LinearLayout(this);
        root.addView(actions);
        Button clear = new Button(this);
        clear.setTag("source-browser-clear");
        clear.setText(t("sourceBrowserClear"));
        clear.setOnClickListener(view -> clearSession());
        actions.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(this);
        close.setText(t("return"));
        close.setOnClickListener(view -> finish());
        actions.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setContentView(root);
        // If the WebView can't be created, the catch shows the missing-browser note, Retry stays
        // off and browser remains null, which the later null checks rely on.
        try {
            browser = new WebView(this);
            browser.setTag("source-browser-webview");
            root.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            WebSettings settings = browser.getSettings();
            // The page may run scripts and use DOM storage, but it can't read local files or
            // content URIs, load mixed content or open new windows.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setSupportMultipleWindows(false);
            CookieManager.getInstance().setAcceptCookie(true);
            // First-party cookies are kept so the capture can read them later with
            // getCookie(source).
            CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
            browser.setWebChromeClient(new WebChromeClient());
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels the navigation, so only URLs that allowedNavigation
                    // accepts for this source load in the view.
                    return !SourceSession.allowedNavigation(source, request.getUrl().toString());
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Older string overload applying the same navigation rule.
                    return !SourceSession.allowedNavigation(source, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // A new page load invalidates any capture in flight and clears the previous
                    // error.
                    generation++;
                    capturing = false;
                    pageError = false;
                    retry.setEnabled(false);
                    status.setText(t("sourceBrowserNote"));
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Failed subresources are ignored; only a main-frame failure marks the page
                    // unavailable.
                    if (request.isForMainFrame()) unavailable();
                }

                @Override
                public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response
                ) {
                    // Only main-frame responses with status 400 or above count, so redirects and
                    // successes pass.
                    if (request.isForMainFrame() && response.getStatusCode() >= 400) unavailable();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling refuses the page rather than proceeding past the certificate
                    // error.
                    handler.cancel();
                    unavailable();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Checking pageError here keeps Retry off when an error arrived before the
                    // page finished; the URL must also canonicalize to the source, so other
                    // allowed pages can't be captured.
                    retry.setEnabled(
                        !closed &&
                        !capturing &&
                        !pageError &&
                        source.equals(SourceSession.canonical(url))
                    );
                }
            });
            browser.loadUrl(source);
        } catch (RuntimeException ignored) {
            status.setText(t("sourceBrowserMissing"));
            retry.setEnabled(false);
        }
    }

    private void unavailable() {
        // The flag stays set until the next onPageStarted clears it.
        pageError = true;
        retry.setEnabled(false);
        status.setText(t("sourceBrowserUnavailable"));
    }

    private void clearSession() {
        // Bumping generation stops any pending poll before the cache, web storage and cookies are
        // wiped.
        generation++;
        capturing = false;
        retry.setEnabled(false);
        SourceSession.clear(this);
        if (browser != null) browser.clearCache(true);
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(deleted -> {
            CookieManager.getInstance().flush();
            // The reload waits for cookie removal to finish so it doesn't send the old cookies;
            // closed is checked because this callback can come after onDestroy.
            if (!closed && browser != null) browser.loadUrl(source);
        });
    }

    private void capture() {
        // Only one capture runs at a time, and only while the view shows the source page.
        if (
            closed ||
            capturing ||
            pageError ||
            browser == null ||
            !source.equals(SourceSession.canonical(browser.getUrl()))
        ) return;
        capturing = true;
        retry.setEnabled(false);
        status.setText(t("sourceBrowserPreparing"));
        // Any page start, session clear or destroy after this point makes poll and captureFailed
        // ignore this run.
        int run = ++generation;
        long started = SystemClock.elapsedRealtime();
        try (InputStream input = getAssets().open("source-access/capture_source.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                // Reading stops with an error once the script grows past 65536 bytes, which ends
                // in captureFailed.
                if (output.size() > 65536) throw new IOException("Capture script is too large");
            }
            // The result of running the script is ignored; poll then reads window.__ytd_capture.
            browser.evaluateJavascript(
                new String(output.toByteArray(), StandardCharsets.UTF_8),
                ignored -> poll(run, started)
            );
        } catch (Exception ignored) {
            captureFailed(run);
        }
    }

    // Waits for the injected script to publish its result, giving up after 12 seconds.
    private void poll(int run, long started) {
        // A stale or destroyed run stops without touching the UI.
        if (closed || generation != run || browser == null) return;
        browser.evaluateJavascript("window.__ytd_capture", value -> {
            if (closed || generation != run) return;
            try {
                // evaluateJavascript hands back a JSON-encoded value, so the tokener gives a
                // String only once the variable holds a string; otherwise polling repeats every
                // 200 ms until about 12 s have passed, roughly 60 tries.
                Object parsed = new JSONTokener(value == null ? "null" : value).nextValue();
                if (!(parsed instanceof String)) {
                    if (SystemClock.elapsedRealtime() - started > 12_000) captureFailed(run);
                    else main.postDelayed(() -> poll(run, started), 200);
                    return;
                }
                JSONObject capture = new JSONObject((String) parsed);
                String html = capture.optString("html");
                // A string without any of these markers fails the capture at once instead of
                // polling again.
                if (
                    !html.contains("mediaDefinitions") &&
                    !html.contains("flashvars_") &&
                    !html.contains("get_media")
                ) throw new IOException("Video data is not ready");
                // The task is read again under this lock so saving and requeueing act on its
                // current state, together with any other code locking the same class.
                synchronized (DownloadStore.class) {
                    JSONObject task = SourceSession.failedTask(this, id);
                    if (task == null) throw new IOException("The source task changed");
                    // Stores the task's own source text, the capture, the cookies for the
                    // canonical source and the WebView's user agent.
                    SourceSession.save(
                        this,
                        id,
                        task.optString("source"),
                        capture,
                        CookieManager.getInstance().getCookie(source),
                        browser.getSettings().getUserAgentString()
                    );
                    DownloadStore.retry(this, id);
                    // If the service can't start, the saved session is removed and the task
                    // returns to failed with its earlier phase, progress and detail; the rethrow
                    // then reaches captureFailed.
                    try {
                        startForegroundService(new Intent(this, DownloadService.class));
                    } catch (RuntimeException error) {
                        SourceSession.remove(this, id, source);
                        DownloadStore.task(
                            this,
                            id,
                            "failed",
                            task.optString("phase", "failed"),
                            task.optInt("progress", 0),
                            task.optString("detail")
                        );
                        throw error;
                    }
                }
                // Cookies are written to storage before leaving so the next visit keeps the
                // session; the download service reads those saved with the session above.
                CookieManager.getInstance().flush();
                // CLEAR_TOP with SINGLE_TOP brings back an existing main activity and removes
                // activities above it.
                startActivity(new Intent(this, MainActivity.class)
                    .putExtra("page", "queue")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } catch (Exception ignored) {
                captureFailed(run);
            }
        });
    }

    private void captureFailed(int run) {
        // A failure from an older run is dropped; Retry comes back only while the source page is
        // still shown without error.
        if (closed || generation != run) return;
        capturing = false;
        status.setText(t("sourceBrowserNotReady"));
        retry.setEnabled(
            !pageError &&
            browser != null &&
            source.equals(SourceSession.canonical(browser.getUrl()))
        );
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks arriving after destroy return early; the generation bump and
        // removed callbacks end any pending poll.
        closed = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        if (browser != null) {
            browser.stopLoading();
            browser.destroy();
            // Cleared so the null checks in clearSession, capture and poll skip the destroyed
            // view.
            browser = null;
        }
        super.onDestroy();
    }
}
