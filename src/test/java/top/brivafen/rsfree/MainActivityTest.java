/*
 * Robolectric tests for how MainActivity's WebView handles the back key. setUp swaps in a security
 * manager that turns System.exit into an ExitException, so a test can catch the exit and read its
 * status. It then builds the activity and makes the start page the current history entry.
 * pressBack feeds each test a down and up key pair. Back steps back when there is history;
 * otherwise the first press shows a toast and a second press within 2000 ms finishes the activity
 * and exits.
 */
package top.brivafen.rsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.security.Permission;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "file:///android_asset/public/index.html";
    private static final String INNER = "file:///android_asset/public/list.html";

    // Thrown in place of System.exit, which would end the test JVM.
    private static class ExitException extends SecurityException {
        /**
         * Status passed to System.exit; the double-press tests expect 0.
         */
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes and only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        shadowOf(webView).pushEntryToHistory(START);
    }

    @After
    public void tearDown() {
        // Cleared so later tests and the JVM itself can exit normally again.
        System.setSecurityManager(null);
    }

    private void pressBack(int repeatCount) {
        // A repeatCount above zero marks the event as an auto-repeat from a held key, not a fresh
        // press.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeatCount));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertDoublePressExits() {
        pressBack(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        try {
            pressBack(0);
            fail("the second press did not exit");
        } catch (ExitException e) {
            assertEquals(0, e.status);
        }
        // Still checked after the catch, so finishing must be set before System.exit is called.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherIntentStartsMainActivityOnTheStartPage() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("top.brivafen.rsfree", app.getPackageName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(START, launched.getBridge().getWebView().getUrl());
    }

    @Test
    public void backOnInnerPageGoesBackOnePage() {
        shadowOf(webView).pushEntryToHistory(INNER);
        pressBack(0);
        assertEquals(START, webView.getUrl());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubleBackOnStartPageExitsEvenWithHistory() {
        shadowOf(webView).pushEntryToHistory(INNER);
        // START is the current entry with INNER behind it, so the start page wins over going back.
        shadowOf(webView).pushEntryToHistory(START);
        assertDoublePressExits();
    }

    @Test
    public void firstPressCountsAgainAfterTwoSecondsOnBothPaths() {
        pressBack(0);
        // After exactly 2000 ms the earlier press no longer counts, so the next press shows a new
        // toast. Each of the three presses gives one toast: 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        webView.loadUrl(INNER);
        pressBack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        pressBack(0);
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doubleBackOnInnerPageWithoutHistoryExits() {
        webView.loadUrl(INNER);
        assertDoublePressExits();
    }

    @Test
    public void heldKeyRepeatIsNotASecondPress() {
        pressBack(0);
        // Repeat count 1 must not count as the second press; an exit here would throw
        // ExitException and fail the test.
        pressBack(1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nullUrlGetsDefaultHandling() {
        // With no URL, neither path applies: the activity finishes without a toast or an exit.
        webView.loadUrl(null);
        pressBack(0);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }
}
