package com.torvalia.eurogogo.queue;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the queue web page, the start of the app here: under Robolectric it attaches the
 * printer stand-in, launches MainActivity, has the speech engine report ready with US English,
 * then makes the page's calls from the file named by -Dcalls: one call a line, the method's name
 * then its string arguments, separated by "|", with \n for a newline inside an argument.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuePage {
    @Test
    public void run() throws Exception {
        UsbPrinter.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
        Object android = page.getJavascriptInterface("android");

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.replace("\\n", "\n").split("\\|", -1);
            Object[] arguments = Arrays.copyOfRange(words, 1, words.length);
            for (Method method : android.getClass().getMethods()) {
                if (method.getName().equals(words[0]) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterCount() == arguments.length) {
                    // The method is invoked directly on the test thread, whereas a WebView runs
                    // interface calls from page script on a background thread of its own.
                    System.out.println(line + " -> " + method.invoke(android, arguments));
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Spoken: " + shadowOf(engine).getSpokenTextList());
        StringBuilder printed = new StringBuilder();
        byte[] bytes = UsbPrinter.received.toByteArray();
        for (int start = 0, end; start < bytes.length; start = end) {
            end = start;
            while (end < bytes.length && (bytes[end] & 0xFF) >= 0x20) {
                end++;
            }
            if (end > start) {
                printed.append(new String(bytes, start, end - start, Charset.forName("GBK")));
            } else {
                printed.append(String.format("<%02X>", bytes[end++]));
            }
        }
        System.out.println("Printed: " + printed);
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? null : started.getAction() + " " + started.getData()));
        System.out.println("Cache cleared: " + page.wasClearCacheCalled() + ", reloads: " + page.getReloadInvocations());
    }
}
