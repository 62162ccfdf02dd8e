/*
 * Robolectric tests that start MainActivity with a faked WebView package and then drive the
 * shell's WebView hooks: the chrome client, the download listener, the back dispatcher and window
 * insets. launch runs before every test and stores the activity, the bridge's WebView and the
 * chrome client installed on it. Each test then checks what the platform can observe: decor
 * padding, window flags, dialogs, started intents, toasts and WebView history calls.
 */
package cn.valrovex.moonclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled again before each test, so no state carries over between tests.
     */
    private MainActivity activity;
    private WebView webView;
    /**
     * Taken from the WebView's shadow, so calls on it run the activity's own handlers rather than
     * a stub.
     */
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // The host's WebView package, which Capacitor checks before it builds the bridge.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        // Must be set before buildActivity, because setup() runs the whole create, start and
        // resume sequence in which the bridge is built.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void launchLoadsTheSiteThroughTheShell() {
        assertEquals("https://site.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals("ShellChromeClient", chrome.getClass().getSimpleName());
        assertNotNull(shadowOf(webView).getDownloadListener());
        // A null here means the activity never registered these JavaScript interfaces on the
        // WebView.
        assertNull(shadowOf(webView).getJavascriptInterface("CapacitorCookiesAndroidInterface"));
        assertNull(shadowOf(webView).getJavascriptInterface("CapacitorHttpAndroidInterface"));
    }

    @Test
    public void systemBarsAndKeyboardPadTheDecorView() {
        View decor = activity.getWindow().getDecorView();
        // The left padding should be the larger of the system-bar left 1 and the cutout left 5,
        // giving 5; top 20, right 2 and bottom 30 come from the bars.
        WindowInsetsCompat.Builder insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 20, 2, 30))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(5, 0, 0, 0));
        WindowInsetsCompat passedOn = ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertEquals(Insets.of(5, 20, 2, 30), Insets.of(decor.getPaddingLeft(), decor.getPaddingTop(),
            decor.getPaddingRight(), decor.getPaddingBottom()));
        // The system-bar insets passed on are consumed, so child views do not pad for the bars a
        // second time.
        assertEquals(Insets.NONE, passedOn.getInsets(WindowInsetsCompat.Type.systemBars()));

        // With the IME visible at 400, the bottom padding follows the keyboard's 400 instead of
        // the bar's 30.
        insets.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 400))
            .setVisible(WindowInsetsCompat.Type.ime(), true);
        ViewCompat.dispatchApplyWindowInsets(decor, insets.build());
        assertEquals(400, decor.getPaddingBottom());
    }

    @Test
    public void fullscreenVideoCoversTheDecorUntilBackOrHide() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        View second = new View(activity);
        // Counts hide callbacks: index 0 for video, index 1 for second.
        int[] hidden = new int[2];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        assertTrue(keepsScreenOn());

        // A second show while one view is up is refused: its callback fires at once and the view
        // is never attached.
        chrome.onShowCustomView(second, () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());
        assertSame(decor, video.getParent());

        // Back while a video is showing only closes the video and clears the keep-screen-on flag;
        // the activity keeps running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertFalse(keepsScreenOn());
        assertEquals(1, hidden[0]);
        assertFalse(activity.isFinishing());

        chrome.onShowCustomView(video, () -> hidden[0]++);
        // A second hide with nothing showing does nothing, so hidden[0] goes from 1 to 2, not 3.
        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertFalse(keepsScreenOn());
        assertEquals(2, hidden[0]);
    }

    /**
     * Reads the FLAG_KEEP_SCREEN_ON bit from the window's current layout flags.
     */
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void jsDialogsAnswerThePage() {
        boolean[] confirmed = new boolean[1];
        // The receiver stores the result's boolean, so confirmed[0] shows whether the page got a
        // confirm.
        JsResult confirm = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome.onJsConfirm(webView, "https://site.example", "Leave?", confirm));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // Pressing the negative button must cancel the confirm rather than leave it pending.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        chrome.onJsAlert(webView, "https://site.example", "Hi", alert);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An alert shows only a positive button, and pressing it confirms the result, which sets
        // confirmed[0] to true.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // Once the activity is finishing, a confirm is cancelled at once and no dialog is shown,
        // so the count stays at the two shown earlier.
        activity.finish();
        JsResult late = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(webView, "https://site.example", "Late?", late));
        assertTrue(shadowOf(late).wasCancelled());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webDownloadsOpenInTheBrowser() {
        // An https URL is handed to a browsable ACTION_VIEW intent, and no toast appears.
        download("https://site.example/club.pdf");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://site.example/club.pdf", intent.getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void otherDownloadsAndNoBrowserShowTheToast() {
        // A blob URL starts no activity and falls back to a toast.
        download("blob:https://site.example/1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Makes startActivity fail when no activity can handle the intent; the http URL then also
        // ends in a toast, with nothing started.
        shadowOf(activity.getApplication()).checkActivities(true);
        download("http://site.example/club.pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    private void download(String url) {
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // Arguments are URL, user agent, content disposition, MIME type and a content length of 1.
        listener.onDownloadStart(url, "agent", "attachment", "application/pdf", 1);
    }

    @Test
    public void backStaysOnTheSiteAndLeavesFromOffSite() {
        // With two same-site entries, back calls goBack on the WebView once and the activity stays
        // open.
        shadowOf(webView).pushEntryToHistory("https://site.example/a");
        shadowOf(webView).pushEntryToHistory("https://site.example/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After an http entry is pushed, back does not call goBack again; the invocation count
        // stays 1 and the activity finishes.
        shadowOf(webView).pushEntryToHistory("http://site.example/c");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
