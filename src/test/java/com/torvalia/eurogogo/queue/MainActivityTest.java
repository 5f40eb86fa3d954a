package com.torvalia.eurogogo.queue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Left alignment, bold off and normal size, written as octal escapes where \33 is ESC and \35
     * is GS. Every plain line of a ticket is expected to start with this.
     */
    private static final String PLAIN = "\33a\0\33E\0\35!\0";
    /**
     * The expected end of every ticket: feed five lines, then cut with n = 1.
     */
    private static final String END = "\33d\5\35V\1";
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    /**
     * Each call builds a new activity, so calling it twice gives two activities that share one
     * printer.
     */
    private JsInterface page() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        return (JsInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private static void assertPrinted(String commands) {
        // The buffer is static and shared. attach empties it, and a test that does not call attach
        // must reset it itself.
        assertArrayEquals(commands.getBytes(Charset.forName("GBK")), UsbPrinter.received.toByteArray());
    }

    @Test
    public void loadsThePageFromTheSettingAndReadsTheVersion() {
        JsInterface page = page();
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("1.0", page.getAppVersion());
    }

    @Test
    public void opensTheAppSettings() {
        page().toSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.torvalia.eurogogo.queue", intent.getDataString());
    }

    @Test
    public void clearsTheCacheWithItsFilesAndReloads() {
        page().clearCache();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.didClearCacheIncludeDiskFiles());
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void speaksQueuedCallsInOrderOnceReadyThenEachInItsLanguage() {
        JsInterface page = page();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        page.tts("A001", "0", "1.0");
        page.tts("A002", "1", "1.5");
        // Calls made before the engine is ready are queued rather than spoken or dropped.
        assertTrue(engine.getSpokenTextList().isEmpty());

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // When the engine becomes ready, the queue is spoken in the order the calls were made.
        assertEquals(Arrays.asList("A001", "A002"), engine.getSpokenTextList());
        page.tts("A003", "0", "1.0");
        // The second argument picks the voice: "0" gives yue-HKG, "1" gives Chinese, and any other
        // value, such as "7", falls back to US English.
        assertEquals(new Locale("yue", "HKG"), engine.getCurrentLanguage());
        page.tts("A004", "1", "1.0");
        assertEquals(Locale.CHINA, engine.getCurrentLanguage());
        page.tts("A005", "7", "1.0");
        assertEquals(Locale.US, engine.getCurrentLanguage());
        assertEquals("A005", engine.getLastSpokenText());
    }

    @Test
    public void aLanguageMissingAtStartToastsAndKeepsQueueing() {
        JsInterface page = page();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Locale.US was never marked available here, so this call shows the failure toast and
        // nothing is spoken.
        page.tts("A001", "2", "1.0");
        assertTrue(showedToast("语音初始化失败"));
        assertTrue(engine.getSpokenTextList().isEmpty());
    }

    @Test
    public void printsATicketAsCommandsInOrder() {
        UsbPrinter.attach(context, true);
        JsInterface page = page();
        assertTrue(showedToast("打印机打开成功"));
        assertTrue(page.print("<CB>取号</CB>\n<C>Window [3]</C>\n<B>a\nb</B>\n"
                + "<QRCODE size=\"4\">A012</QRCODE>\n请稍候\n[VIP] A012"));
        // Tracing the ticket: CB gives centre, bold and size 0x11; C gives centre at normal size;
        // and in the multi-line B block only its first line, "a", takes bold and size 0x11. The QR
        // tag with size 4 is expected as module size 9 and count 7. Bracketed text such as [3]
        // prints as written.
        assertPrinted("\33a\1\33E\1\35!\21取号\n"
                + "\33a\1\33E\1\35!\0Window [3]\n"
                + "\33a\0\33E\1\35!\21a\n" + PLAIN + "b\n"
                + "\33a\1\33E\0\35!\0\35(k\4\0" + "1A2\0\35(k\3\0" + "1C\11\35(k\3\0" + "1E1"
                + "\35(k\7\0" + "1P0A012\35(k\3\0" + "1Q0\n"
                + PLAIN + "请稍候\n" + PLAIN + "[VIP] A012\n" + END);
    }

    @Test
    public void printsOncePermissionAskedAtStartIsGranted() {
        UsbDevice device = UsbPrinter.attach(context, false);
        JsInterface page = page();
        assertFalse(showedToast("打印机打开成功"));
        assertEquals(device, UsbPrinter.Manager.asked);
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        page.print("A012");
        assertPrinted(PLAIN + "A012\n" + END);
    }

    @Test
    public void aSecondActivityPrintsToo() {
        UsbPrinter.attach(context, true);
        page();
        page().print("A012");
        assertPrinted(PLAIN + "A012\n" + END);
    }

    @Test
    public void withoutAPrinterWritesNothingAndReturnsFalse() {
        // attach is not called in this test, so leftovers from an earlier test are cleared here by
        // hand.
        UsbPrinter.received.reset();
        assertFalse(page().print("A012"));
        assertTrue(showedToast("打印机未打开成功正在重新打开"));
        assertEquals(0, UsbPrinter.received.size());
    }
}
