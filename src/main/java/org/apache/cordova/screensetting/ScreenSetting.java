/*
 * Lets JavaScript turn Android's keep-screen-on window flag on or off. execute stores the callback
 * context, then posts a task to the UI thread that sets or clears FLAG_KEEP_SCREEN_ON and sends OK
 * through that callback. initialize saves the plugin in a static field for getInstance. Errors are
 * logged under TAG and sent to a callback context.
 */
package org.apache.cordova.screensetting;

import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenSetting extends CordovaPlugin {

	public static final String TAG = "ScreenSetting";

	/**
	 * Null until Cordova calls initialize; each later initialize overwrites it with the newest
	 * plugin.
	 */
	public static ScreenSetting instance;

    /**
     * Replaced on every execute call, so the one-argument handleError reports to the most recent
     * call's callback.
     */
    protected CallbackContext currentContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        instance = this;
        super.initialize(cordova, webView);
    }

    public static ScreenSetting getInstance() {
        return instance;
    }

    @Override
    public boolean execute(final String method, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.currentContext = callbackContext;
        try {
            if (method.equals("keepScreenOn")) {
                // Window flags are changed on the UI thread, so execute returns true before the
                // flag is set and OK is sent afterwards.
                cordova.getActivity().runOnUiThread(new Runnable(){
                	public void run() {
                		cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                	}
                });
            }
            if (method.equals("keepScreenOff")) {
                cordova.getActivity().runOnUiThread(new Runnable(){
                	public void run() {
                		cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                	}
                });
            }

            // Only keepScreenOn and keepScreenOff are handled; Cordova answers any other action as
            // invalid.
            return method.equals("keepScreenOn") || method.equals("keepScreenOff");
        } catch (Exception e) {
            // currentContext was set at the top of this call, so the error goes to this call's
            // callback.
            handleError("Exception occurred: " + e.getMessage());
            return false;
        }
    }

    public void handleError(String errorMsg, CallbackContext ctx) {
        try {
            logError(errorMsg);
            // If ctx is null or error throws, the catch only logs the exception and nothing
            // propagates.
            ctx.error(errorMsg);
        } catch (Exception e) {
            logError(e.toString());
        }
    }

    public void handleError(String errorMsg) {
        handleError(errorMsg, this.currentContext);
    }

    public void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public void logError(String msg) {
        Log.e(TAG, msg);
    }

}
