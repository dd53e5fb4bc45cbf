/*
 * Connects the session screen to a barcode-scanning service through broadcast intents.
 * resetProfile and switchProfile send commands that reset or switch the scanner profile and enable
 * its input plugin, and each registers this receiver first so scan results can arrive. onReceive
 * turns incoming data intents into onScan calls on the activity and drops repeats that carry the
 * same dispatch time. The registered flag and the last scan time are static, so every instance
 * shares them.
 */
package app.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welnenia.freerdpcore.presentation.SessionActivity;
import com.symbol.remotedesktop.GlobalApp;

public class ProfileManager extends BroadcastReceiver {

    /**
     * Set to the activity in the constructor, so scans are delivered to SessionActivity's onScan.
     */
    private ProfileListener scanListener = null;

    public static interface ProfileListener {
        public void onScan(String barcode, String labelType);
    }

    private SessionActivity activity;
    /**
     * Static, so one instance's register or unregister changes what the other instances see.
     */
    private static boolean registered = false;
    /**
     * Dispatch time of the last delivered scan; reset to 0 on register and on unregister.
     */
    private static long lastScanTime = 0;

    public ProfileManager(SessionActivity activity) {
        super();
        this.activity = activity;
        this.scanListener = activity;
    }

    /**
     * Registration comes before both broadcasts, so the receiver is already listening when the
     * plugin is enabled.
     */
    public void resetProfile() {
        //  register a BroadcastReceiver
        register();

        //  Reset the default profile
        GlobalApp.getLogger().log("SessionActivity", "resetDefaultProfile");
        Intent resetIntent = new Intent();
        resetIntent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_RESETDEFAULTPROFILE");
        activity.getBaseContext().sendBroadcast(resetIntent);

        //  Enable the plugin
        Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "ENABLE_PLUGIN");
        activity.getBaseContext().sendBroadcast(intent);
    }

    public void unregister() {
        if (registered) {
            try {
                // A failure is printed and the flag is still cleared, so a later register starts
                // over.
                activity.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        registered = false;
        lastScanTime = 0;
    }

    public void switchProfile(String name) {
        GlobalApp.getLogger().log("SessionActivity", "switchToProfile = " + name);
        Intent intent = new Intent();
        intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SWITCHTOPROFILE");
        intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME", name);
        activity.getBaseContext().sendBroadcast(intent);

        // The sleep blocks the calling thread for two seconds. If it or any later step throws, the
        // catch restores the thread's interrupt status, and the enable broadcast is not sent.
        try {
            //  Wait a bit before enabling the plugin
            Thread.sleep(2000);

            //  register the broadcast receiver
            register();

            //  Enable the plugin
            GlobalApp.getLogger().log("SessionActivity", "switchToProfile - Enable Plugin");
            intent = new Intent();
            intent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SCANNERINPUTPLUGIN");
            intent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "ENABLE_PLUGIN");
            activity.getBaseContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    private void register() {
        if (!registered) {
            try {
                // Unregisters first in case this receiver is still attached while the static flag
                // says otherwise. The exception thrown when it is not attached is printed and
                // ignored.
                activity.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.symbol.datawedge.scanner_status");
            filter.addAction("com.symbol.remotedesktop.data");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            lastScanTime = 0;
            activity.registerReceiver(this, filter);
        }
        // Set on every call, so repeated calls register only once.
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent)  {
        // Any exception, including one from a null action, is printed rather than passed to the
        // caller.
        try {
            if (intent.getAction().equals("com.symbol.remotedesktop.data")) {
                // Get the data from the intent
                String sData = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                String labelType = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
                // An intent without this extra reads as 0.
                long curTime = intent.getLongExtra("com.symbol.datawedge.data_dispatch_time", 0);
                GlobalApp.getLogger().log("SessionActivity", "curTime = " + curTime + " lastTime = " + lastScanTime);
                // An intent with the same dispatch time as the last one is treated as a duplicate
                if (curTime != lastScanTime) {
                    GlobalApp.getLogger().log("SessionActivity", "Intent: " + intent.toUri(0) + " - Barcode = " + sData + " - LabelType = " + labelType);
                    if (scanListener != null) {
                        scanListener.onScan(sData, labelType);
                    }
                    // Updated only after the listener returns, so if onScan throws, the time stays
                    // unchanged and a redelivery is not ignored.
                    lastScanTime = curTime;
                    GlobalApp.getLogger().log("SessionActivity", "After curTime = " + curTime + " lastTime = " + lastScanTime);
                } else {
                    GlobalApp.getLogger().log("SessionActivity", "Ignoring duplicate Intent: " + intent.toUri(0) + " - Barcode = " + sData + " - LabelType = " + labelType);
                }
            } else if (intent.getAction().equals("com.symbol.datawedge.scanner_status")) {
                GlobalApp.getLogger().log("SessionActivity", "DataWedge Status - " + intent.getStringExtra("STATUS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
