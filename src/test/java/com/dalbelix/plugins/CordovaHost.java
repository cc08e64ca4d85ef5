package com.dalbelix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the plug-ins in the real Cordova host and talks to them as cordova.js does: the bridge
 * secret from the "gap_init:0" prompt, exec() and retrieveJsMessages() on "_cordovaNative".
 */
class CordovaHost {

    /** An app's main activity: it loads the start page from config.xml. */
    public static class HostActivity extends CordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            loadUrl(launchUrl);
        }

        CordovaWebView webView() {
            return appView;
        }
    }

    final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
    final HostActivity activity = controller.get();
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbacks;

    CordovaHost() {
        WebView view = (WebView) activity.webView().getView();
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Calls service.action(args) and answers its first message as "S01 payload" (status, payload). */
    String call(String service, String action, String argsJson) throws Exception {
        String sent = bridge.exec(secret, service, action, service + ++callbacks, argsJson);
        return sent == null || sent.isEmpty() ? answer() : decode(sent);
    }

    /** The next message the plug-ins have sent, as call() answers it, or "" when there is none. */
    String answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String messages = bridge.retrieveJsMessages(secret, false);
        return messages == null ? "" : decode(messages);
    }

    private static String decode(String messages) {
        String[] parts = messages.substring(messages.indexOf(' ') + 1).split(" ", 3);
        return parts[0] + " " + parts[2];
    }
}
