/*
 * An IntentService whose callbacks all have empty bodies, so any intent delivered to it is
 * accepted and nothing is done.
 */
package com.dordatec.android.insider;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";


    public GcmIntentService() {
        // The tag becomes the name of the service's worker thread.
        super(TAG);
    }


    protected void onMessage(Context context, Intent intent) {

    }

    protected void onRegistered(Context context, String regId) {
    }

    protected void onUnregistered(Context context, String regId) {}



    @Override
    protected void onHandleIntent(Intent intent)  {
    }

}
