/*
 * Bridges a WebView page to device features: the methods marked @JavascriptInterface let page
 * script speak text, print a receipt, open this app's system settings page, clear the WebView
 * cache and read the app version. The speech engine and the printer helper are built once per
 * bridge from the application context, and every call reuses them.
 */
package com.torvalia.eurogogo.queue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class JsInterface {
    private final Printer printer;
    private final TTS tts;
    private final AppCompatActivity appCompat;
    private final WebView webView;

    public JsInterface(AppCompatActivity appCompat, WebView webView) {
        this.appCompat  = appCompat;
        this.webView    = webView;

        Context context = appCompat.getApplicationContext();
        this.tts        = new TTS(context);
        this.printer    = new Printer(context);
    }

    @JavascriptInterface
    public void tts(String message, String type, String speed) {
        this.tts.open(message, type, speed);
    }

    @JavascriptInterface
    public boolean print(String text) {
        return this.printer.print(text);
    }

    @JavascriptInterface
    public void toSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.appCompat.getPackageName()));
        this.appCompat.startActivity(intent);
    }

    @JavascriptInterface
    public void clearCache() {
         // Bridge methods run off the UI thread, but the WebView may only be used on the UI
         // thread, so the cache clear and the reload are posted there. clearCache(true) also
         // deletes the disk cache before the page reloads.
         this.appCompat.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 webView.clearCache(true);
                 webView.reload();
             }
        });
    }

    @JavascriptInterface
    public String getAppVersion() {
        final PackageManager packageManager = this.appCompat.getPackageManager();
        final String packageName = this.appCompat.getPackageName();
        try {
            final PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            return packInfo.versionName;
        } catch (Exception e) {
            // If the lookup fails for any reason, such as the package not being found, the script
            // gets null instead of an exception.
            return null;
        }
    }
}
