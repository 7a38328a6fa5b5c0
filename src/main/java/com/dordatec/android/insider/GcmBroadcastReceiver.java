/*
 * Turns an incoming push broadcast into a notification and stored deep link data. Only pushes
 * whose "source" extra is "Insider" are handled: every extra that is not a standard push field is
 * copied into the "InsiderDeepLink" preferences. Then the landing activity class and icon and
 * color settings are read from the "InsiderPush" preferences and passed with the push fields to
 * Insider.showNotification. Pushes from any other source are only logged.
 */
package com.dordatec.android.insider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {
   public static final String TAG = "GcmBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent)  {

        // The broadcast result is set to OK before any extras are read.
        setResultCode(Activity.RESULT_OK);

        SharedPreferences pushPreferences = context.getSharedPreferences("InsiderPush",Context.MODE_PRIVATE);
        SharedPreferences deepLinkdata = context.getSharedPreferences("InsiderDeepLink", Context.MODE_PRIVATE);

        String camp_id=intent.getStringExtra("camp_id");
        String camp_type=intent.getStringExtra("camp_type");
        String variant_id=intent.getStringExtra("variant_id");
        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        String imageUrl=intent.getStringExtra("image_url");
        String source = intent.getStringExtra("source");

        Log.i(TAG, "Push received. Source: " + source);

        Bundle extra = intent.getExtras();
        SharedPreferences.Editor deepLinkEditor = deepLinkdata.edit();

        // The null check comes first, so a push without a "source" extra is ignored rather than
        // throwing.
        if(source != null && source.equals("Insider")) {

            // Every extra that is not a known push field is kept as deep link data
            for (String key : extra.keySet()) {
                Object value = extra.get(key);

                // These keys are the push fields read above plus two other standard keys, and they
                // are left out of the deep link data.
                if(key.equals("camp_type") || key.equals("from") || key.equals("source") || key.equals("camp_id") || key.equals("message") || key.equals("collapse_key") || key.equals("title") || key.equals("variant_id") || key.equals("image_url"))  {

                }
                else {
                    try
                    {
                        // A key with a null value throws here, the exception is caught, and only
                        // that key is skipped.
                        deepLinkEditor.putString(key, value.toString());
                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }

            }

            // Nothing is cleared first, so keys from earlier pushes stay in "InsiderDeepLink"
            // unless a later push overwrites them.
            deepLinkEditor.apply();

            Log.i(TAG, "title " + title + "message " + message + " camp_id :" + camp_id);

            try {
                // If no landing class was stored, the empty default makes Class.forName throw
                // ClassNotFoundException, and no notification is shown.
                Class refclass = Class.forName(pushPreferences.getString("landingClassPath", ""));
                // The small icon falls back to the app icon, while the large icon and the color
                // fall back to 0.
                int pushIcon = pushPreferences.getInt("pushIcon", context.getApplicationInfo().icon);
                int pushLargeIcon = pushPreferences.getInt("pushLargeIcon", 0);
                int pushColor = pushPreferences.getInt("pushColor", 0);

                Insider.showNotification(context, message, title, refclass, pushIcon, imageUrl, camp_id,camp_type,variant_id, pushLargeIcon, pushColor);
                Log.i(TAG, "intent icerisinde bu ");
            }     catch (ClassNotFoundException e) {
                    e.printStackTrace();
            }
        }
    }
}
