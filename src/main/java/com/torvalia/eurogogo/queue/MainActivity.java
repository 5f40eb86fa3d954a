/*
 * Turns on JavaScript in the layout's WebView, exposes a JsInterface bound to this activity and
 * view, and loads the address held in the url string.
 */
package com.torvalia.eurogogo.queue;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the queue page, whose script reaches JsInterface under the name "android".
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // This comes before loadUrl because an interface object only becomes visible to pages
        // loaded after it is added.
        webView.addJavascriptInterface(new JsInterface(this, webView), "android");
        webView.loadUrl(getString(R.string.url));
    }
}
