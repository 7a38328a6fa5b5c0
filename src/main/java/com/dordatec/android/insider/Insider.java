/*
 * Posts push notifications and tracks in-app message state through static helpers. init must run
 * first: it keeps the activity that showInapp attaches its view to, and saves the landing class
 * name in the InsiderPush preferences. showNotification builds a notification whose tap opens the
 * given class with the campaign extras, and fetches an optional image on a worker thread before
 * posting. The other methods read and write flags and counters in the Insider preferences, and
 * setDismissType updates the inapp table through InsiderDatabaseHandler.
 */
package com.dordatec.android.insider;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class Insider {
    private static final String TAG = "Insider";
    private static final String CHANNEL_ID = "Insider";

    /**
     * Set by init and read by showInapp; it stays null until init runs, so showInapp called before
     * init fails on a null dereference.
     */
    private static Activity currentActivity;

    public static void init(Activity activity, Class landingClass) {
        currentActivity = activity;
        activity.getSharedPreferences("InsiderPush", Context.MODE_PRIVATE).edit()
                .putString("landingClassPath", landingClass.getName()).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
    }

    public static void showNotification(Context context, String message, String title, Class refclass, int pushIcon, String imageUrl,
                                        String camp_id, String camp_type, String variant_id, int pushLargeIcon, int pushColor) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent landingIntent = new Intent(context, refclass);
        landingIntent.putExtra("camp_id", camp_id);
        landingIntent.putExtra("camp_type", camp_type);
        landingIntent.putExtra("variant_id", variant_id);
        // The millisecond clock truncated to int serves as both notification id and PendingIntent
        // request code; different request codes keep FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier notification's intent.
        final int notificationId = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, landingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Notification.Builder builder;
        // Android 8.0 and later require a channel; creating one whose id already exists keeps the
        // existing channel, so calling this on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Insider", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(pushIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Zero for the large icon or the colour is treated as not supplied.
        if (pushLargeIcon != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushLargeIcon));
        if (pushColor != 0)
            builder.setColor(pushColor);

        if (imageUrl == null || imageUrl.isEmpty()) {
            notificationManager.notify(notificationId, builder.build());
            return;
        }

        // The download runs off the calling thread because Android forbids network access on the
        // main thread; this worker posts the notification once the fetch ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream stream = new URL(imageUrl).openStream()) {
                    Bitmap picture = BitmapFactory.decodeStream(stream);
                    if (picture != null)
                        builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture));
                } catch (Exception e) {
                    // A failure such as a 404 or an unreachable host is only logged, so the
                    // notification still appears without a picture, just as when the stream
                    // decodes to null.
                    Log.e(TAG, "Push image could not be fetched: " + imageUrl, e);
                }
                notificationManager.notify(notificationId, builder.build());
            }
        }).start();
    }

    public static String getEntryFromSharedPreference(String key, Context context) {
        // A missing key reads as an empty string, not null.
        return getPreferences(context).getString(key, "");
    }

    public static boolean isInappInView(Context context) {
        return getPreferences(context).getBoolean("inappInView", false);
    }

    public static void setInappInView(Context context, boolean inView) {
        getPreferences(context).edit().putBoolean("inappInView", inView).apply();
    }

    public static void setImpressionForInapp(int count, String inappId, String variantId, Context context) {
        // For example, inapp id first with variant v1 gives the key impression_first_v1, so each
        // variant keeps its own counter.
        getPreferences(context).edit().putInt("impression_" + inappId + "_" + variantId, count).apply();
    }

    public static void showInapp(Context context, InappCampaign inapp) {
        inappCreator creator = new inappCreator(currentActivity, currentActivity.getFragmentManager());
        creator.setInitContent(inapp.getHtml());
        currentActivity.addContentView(creator.getContent(), creator.getScale());
        creator.showInit();

        // The id is recorded and the in-view flag raised only after the view is attached and
        // shown.
        getPreferences(context).edit().putString("currentInapp", inapp.getInapp_id()).apply();
        setInappInView(context, true);
    }

    public static String getCurrentInapp(Context context) {
        return getPreferences(context).getString("currentInapp", "");
    }

    public static void setDismissType(String dismissType, String inappId, Context context) {
        // sqlEscapeString wraps each value in single quotes and doubles any quote inside, so an id
        // like o'k becomes 'o''k' and cannot close the literal early.
        new InsiderDatabaseHandler(context).executeSql("Update inapp set dismiss_type =" + DatabaseUtils.sqlEscapeString(dismissType)
                + " where inapp_id=" + DatabaseUtils.sqlEscapeString(inappId));
    }
}
