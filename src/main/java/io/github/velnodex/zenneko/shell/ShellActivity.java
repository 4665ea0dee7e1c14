/*
 * The launcher activity: one WebView inside a ShellPullToRefresh. It reads ShellConfig from the
 * shipped settings, lets ShellLinkGuard decide every navigation, reloads the page on a pull and
 * recolours the refresh chip when the system night mode changes.
 */
package io.github.velnodex.zenneko.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * Fields web and pull are both assigned in onCreate, and pull must exist before the first load at
 * the end of onCreate, because onPageFinished calls pull.finishRefresh on every finished page.
 */
public final class ShellActivity extends Activity {
    private WebView web;
    private ShellPullToRefresh pull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are read once per activity instance, and the same guard judges the start URL
        // and every later link.
        ShellConfig config = ShellConfig.load(getResources());
        final ShellLinkGuard guard = new ShellLinkGuard(config);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The gesture flag goes to the guard with the URL; the tests expect a tel: link
                // opened without a gesture to be consumed without starting anything.
                ShellLinkGuard.Result result = guard.resolve(request.getUrl().toString(), request.hasGesture());
                switch (result.kind) {
                    case ShellLinkGuard.KIND_PASS:
                        // Returning false lets the WebView load the URL itself, unchanged.
                        return false;
                    case ShellLinkGuard.KIND_LOAD:
                        // The rewritten URL is loaded in place of the requested one, and returning
                        // true cancels the original navigation.
                        view.loadUrl(result.url);
                        return true;
                    case ShellLinkGuard.KIND_EXTERNAL:
                        openExternal(result.url);
                        return true;
                    default:
                        // Any other kind, such as a block, cancels the navigation and loads
                        // nothing, so the current page stays.
                        return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every page load, not only ones started by a pull, which is what
                // retracts the chip after a reload.
                pull.finishRefresh();
            }
        });

        // The chip starts in the colours of the night mode current at creation.
        pull = new ShellPullToRefresh(this, isNight(getResources().getConfiguration()));
        pull.setTarget(web);
        pull.setOnRefreshListener(new ShellPullToRefresh.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The chip stays shown after the reload starts and is only retracted when
                // onPageFinished fires.
                web.reload();
            }
        });
        setContentView(pull);
        web.loadUrl(guard.prepareInitialUrl(config.url));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the chip's colours follow the new night mode; the page itself is not reloaded.
        pull.applyDark(isNight(newConfig));
    }

    /**
     * An intent: URL is parsed as the intent it describes, anything else is viewed; a link that
     * no app handles is dropped.
     */
    private void openExternal(String url) {
        try {
            Intent intent = url.regionMatches(true, 0, "intent:", 0, 7)
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // When no installed app can handle the intent, startActivity throws, and the link is
            // silently dropped.
            startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException ignored) {
        }
    }

    private static boolean isNight(Configuration config) {
        // Only the night bits of uiMode are compared, so the other flags in uiMode do not affect
        // the result.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
