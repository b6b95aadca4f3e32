/*
 * Forwards the "cmd" string extra of each broadcast to MediaBridge.dispatch, ignoring a null
 * intent.
 */
package app.lorvalin.air;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        MediaBridge.dispatch(intent.getStringExtra("cmd"));
    }
}
