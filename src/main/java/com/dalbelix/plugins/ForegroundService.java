/*
 * A Cordova plugin that keeps the app bound to MyForegroundService while the web view lives. It
 * binds on initialization and again on each resume, and unbinds on destroy. isBound is set by the
 * ServiceConnection callbacks, and bindToService skips binding when already bound or after
 * unbinding has cleared the connection. execute ignores its action and arguments and replies with
 * success.
 */
package com.dalbelix.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ForegroundService extends CordovaPlugin {

    private static final String TAG = "ForegroundServicePlugin";
    /**
     * Set true and false by the connection callbacks and cleared on unbind.
     */
    private boolean isBound = false;
    /**
     * Becomes null after a successful unbind, which stops any later bindToService call.
     */
    private ServiceConnection connection;

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "ForegroundServicePlugin initialized");
        setupConnection();
        bindToService();
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(TAG, "ForegroundServicePlugin - onResume");
        bindToService();
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "ForegroundServicePlugin - onPause");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ForegroundServicePlugin - onDestroy");
        unbindFromService();
    }

    private void setupConnection() {
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                isBound = true;
                Log.d(TAG, "Connected with MyForegroundService");
            }

            public void onServiceDisconnected(ComponentName className) {
                isBound = false;
                Log.d(TAG, "Disconnected from MyForegroundService");
            }
        };
    }

    private void bindToService() {
        if (!isBound && connection != null) {
            // Uses the application context, the same one unbindFromService uses, so the binding is
            // not tied to a single activity instance.
            Context context = cordova.getActivity().getApplicationContext();
            Intent intent = new Intent(context, MyForegroundService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindFromService() {
        if (connection != null) {
            Context context = cordova.getActivity().getApplicationContext();
            try {
                context.unbindService(connection);
                isBound = false;
                connection = null;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "MyForegroundService was not bound");
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Replies with success for every action name.
        callbackContext.success("ForegroundServicePlugin has been initialized");
        return true;
    }
}
