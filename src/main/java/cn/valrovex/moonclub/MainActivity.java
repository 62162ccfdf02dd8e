/*
 * Hosts the web app in the bridge WebView and fits it to the device: edge-to-edge bars with inset
 * padding, native alert/confirm dialogs, HTML5 fullscreen video, downloads handed to a browser,
 * and back-key handling. onCreate wires all of this once the bridge exists. The chrome client and
 * the back callback both drive fullscreen through the shared fullscreenView and fullscreenCallback
 * fields, which are set and cleared together. The back callback reads the WebView history and
 * steps back only when both the current and the previous entry share the app URL's scheme and
 * host.
 */
package cn.valrovex.moonclub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    /** 全屏播放时承载视频的容器，null 表示非全屏状态 */
    private View fullscreenView;
    /**
     * Held alongside fullscreenView so exitFullscreen can tell the page its custom view is gone;
     * both are non-null only while fullscreen.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状态栏与导航栏都用透明背景的暗色样式
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT));
        // bridge is set up by super.onCreate; without it there is no WebView to configure, so the
        // activity keeps the default setup.
        if (bridge == null) return;

        WebView webView = bridge.getWebView();
        removeUnusedJavaInterfaces(webView);
        applySystemBarPadding();
        // The subclass passes the bridge to BridgeWebChromeClient, so every callback it does not
        // override keeps the bridge's behaviour.
        webView.setWebChromeClient(new ShellChromeClient(bridge));
        // 下载请求交给外部处理
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> openDownload(url));

        // 返回：全屏播放取消全屏；历史里有同站记录就在站内后退；否则交给系统。
        // 用 canGoBackWithinSite 而非 canGoBack，外链跳转出去的记录不会把用户困在第三方页面里。
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fullscreenView != null) {
                    exitFullscreen();
                } else if (canGoBackWithinSite(webView)) {
                    webView.goBack();
                } else {
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the next handler instead of landing here again; re-enabling keeps
                    // it active for later presses.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    // 未启用的 Capacitor 插件，移除其注入页面的 JavascriptInterface
    private void removeUnusedJavaInterfaces(WebView webView) {
        for (String plugin : new String[] { "CapacitorCookies", "CapacitorHttp" }) {
            // Because of the false default, a plugin with no enabled key counts as disabled, so
            // its interface is removed too.
            if (!bridge.getConfig().getPluginConfiguration(plugin).getBoolean("enabled", false)) {
                webView.removeJavascriptInterface(plugin + "AndroidInterface");
            }
        }
    }

    /**
     * 当前页与上一条历史记录都属于本站时才允许站内后退。
     */
    private boolean canGoBackWithinSite(WebView webView) {
        if (!webView.canGoBack()) return false;
        WebBackForwardList history = webView.copyBackForwardList();
        int current = history.getCurrentIndex();
        // Example: with history [site page, site page] and the current index at 1, both checks
        // pass. If entry 0 were an external page, the method returns false and the system handles
        // back.
        if (current <= 0) return false; // 第一页：没有上一条记录
        if (!isSiteUrl(history.getItemAtIndex(current).getUrl())) return false; // 当前在站外页
        return isSiteUrl(history.getItemAtIndex(current - 1).getUrl());
    }

    /**
     * Compares scheme and host only, so path, query and port do not matter. Null input or an app
     * URL with no scheme or host yields false.
     */
    private boolean isSiteUrl(String url) {
        String base = bridge.getAppUrl();
        if (url == null || base == null) return false;
        Uri uri = Uri.parse(url);
        Uri baseUri = Uri.parse(base);
        return baseUri.getScheme() != null
            && baseUri.getScheme().equals(uri.getScheme())
            && baseUri.getHost() != null
            && baseUri.getHost().equals(uri.getHost());
    }

    // App 内无法直接下载：http/https 链接交给浏览器打开，其余情况给出提示。
    private void openDownload(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Any other scheme, including a null one, goes straight to the toast.
        if ("https".equals(scheme) || "http".equals(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
                return;
            } catch (ActivityNotFoundException ignored) {
                // 无浏览器可处理，落到下面的提示
            }
        }
        Toast.makeText(this, "这个文件在 App 里下载不了，请用浏览器打开 site.example 下载", Toast.LENGTH_LONG).show();
    }

    private void applySystemBarPadding() {
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            // The display cutout is merged with the system bars, so the same padding also clears
            // notches.
            int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets barInsets = insets.getInsets(bars);
            // Example: with a keyboard 800 px high showing, the bottom padding is 800 rather than
            // the navigation bar height.
            int bottom = insets.isVisible(WindowInsetsCompat.Type.ime())
                ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                : barInsets.bottom;
            // 左/右/顶部 padding 作用到 WebView 容器（覆盖 cutout 区）；底部在键盘弹出时取 IME 高度，否则取系统栏高度，
            // 这样键盘收起后 WebView 仍避开手势条区域
            view.setPadding(barInsets.left, barInsets.top, barInsets.right, bottom);
            // 已由 padding 处理的 insets 清零后再下传
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(bars, Insets.NONE)
                .build();
        });
    }

    private class ShellChromeClient extends BridgeWebChromeClient {

        ShellChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request is refused by reporting the new view as already hidden,
            // so the existing view and callback stay intact.
            if (fullscreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            enterFullscreen(view, callback);
        }

        @Override
        public void onHideCustomView() {
            exitFullscreen();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return showJsDialog(message, result, false);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return showJsDialog(message, result, true);
        }
    }

    /**
     * 用标准对话框接管 window.alert/confirm。
     */
    private boolean showJsDialog(String message, JsResult result, boolean withCancel) {
        // Returning true means this client owns the JsResult and must resolve it, so a finishing
        // activity cancels it at once instead of building a dialog.
        if (isFinishing()) {
            result.cancel();
            return true;
        }
        // OK confirms, while the Cancel button and a cancelling dismissal both cancel, so the
        // page's confirm() gets an answer on each of these paths.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
            .setOnCancelListener(d -> result.cancel());
        if (withCancel) {
            dialog.setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel());
        }
        dialog.show();
        return true;
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        fullscreenView = view;
        fullscreenCallback = callback;
        // The black background fills any area the video does not cover.
        view.setBackgroundColor(Color.BLACK);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Added straight to the decor view, so it sits above the WebView and fills the window.
        decor.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        // Hidden bars come back briefly on a swipe instead of leaving fullscreen.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Keeps the screen awake during playback; the flag is cleared in exitFullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void exitFullscreen() {
        // The early return lets both the back callback and onHideCustomView call this method when
        // not in fullscreen.
        if (fullscreenView == null) return;
        View view = fullscreenView;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        // The fields are cleared before the view is removed and the callback runs, so a nested
        // onHideCustomView triggered by onCustomViewHidden hits the early return.
        fullscreenView = null;
        fullscreenCallback = null;

        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        decor.removeView(view);
        WindowCompat.getInsetsController(getWindow(), decor).show(WindowInsetsCompat.Type.systemBars());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The page is told last, after the bars are restored and the view is detached.
        if (callback != null) callback.onCustomViewHidden();
    }
}
