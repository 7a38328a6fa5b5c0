/*
 * Runs Robolectric tests that drive push and in-app behaviour through broadcasts, the SQLite
 * handler and the activity's fragment manager. setUp builds a live activity and calls Insider.init
 * first, because showInapp and the landing intent depend on it. The push tests send a RECEIVE
 * broadcast and then poll the shadow notification manager, since image pushes post from a worker
 * thread. The in-app tests seed campaigns and fire a trigger, then inspect the shown fragment's
 * WebView, the database columns and the preference flags.
 */
package com.dordatec.android.insider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InsiderTest {

    private Activity activity;
    private Context context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        Insider.init(activity, Activity.class);
    }

    /**
     * The push arrives as an ordered broadcast, and idling the main looper runs the receivers
     * before the method returns, so the deep-link preferences can be checked straight away.
     */
    private void push(String source, String imageUrl) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("source", source);
        intent.putExtra("title", "Sale");
        intent.putExtra("message", "Half price today");
        intent.putExtra("camp_id", "c1");
        intent.putExtra("camp_type", "push");
        intent.putExtra("variant_id", "v1");
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("product", "42");
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds in all, until count notifications exist.
     * It returns whatever has been posted even if that count is never reached, so a count of 0
     * returns at once.
     */
    private List<Notification> awaitNotifications(int count) throws InterruptedException {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int i = 0; i < 100 && notifications.size() < count; i++)
            Thread.sleep(50);
        return notifications.getAllNotifications();
    }

    @Test
    public void insiderPushShowsNotificationAndKeepsDeepLinkData() throws Exception {
        SharedPreferences deepLink = context.getSharedPreferences("InsiderDeepLink", Context.MODE_PRIVATE);

        // A source other than Insider must post nothing and store nothing.
        push("other", null);
        assertTrue(awaitNotifications(0).isEmpty());
        assertTrue(deepLink.getAll().isEmpty());

        push("Insider", null);
        // Only the product extra is expected in the deep-link preferences; standard fields such as
        // title stay out.
        assertEquals("42", deepLink.getString("product", null));
        assertFalse(deepLink.contains("title"));
        Notification notification = awaitNotifications(1).get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The landing intent must target Activity, the class passed to init in setUp, and carry
        // the three campaign extras.
        Intent landing = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), landing.getComponent().getClassName());
        assertEquals("c1", landing.getStringExtra("camp_id"));
        assertEquals("push", landing.getStringExtra("camp_type"));
        assertEquals("v1", landing.getStringExtra("variant_id"));
    }

    @Test
    public void pushImageIsShownAndAFailedFetchStillNotifies() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            push("Insider", base + "/picture.png");
            // A fetched image shows up as the BigPictureStyle template.
            assertEquals(Notification.BigPictureStyle.class.getName(),
                    awaitNotifications(1).get(0).extras.getString(Notification.EXTRA_TEMPLATE));

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Clearing first makes index 0 the new notification. The server has no handler for
            // this path, so it answers 404, the fetch throws, and the notification must carry no
            // template.
            push("Insider", base + "/missing.png");
            assertEquals(null, awaitNotifications(1).get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds an active campaign for the open trigger with 5 impressions remaining; priority and
     * shown type vary from test to test.
     */
    private InappCampaign campaign(String inappId, String priority, String shownType) {
        InappCampaign campaign = new InappCampaign();
        campaign.setTrigger("open");
        campaign.setActive("1");
        campaign.setPriority(priority);
        campaign.setInapp_id(inappId);
        campaign.setVariant_id("v1");
        campaign.setHtml("<p>" + inappId + "</p>");
        campaign.setImpression_count("0");
        campaign.setImpression_remaining("5");
        campaign.setShown_type(shownType);
        return campaign;
    }

    /**
     * Reads one column of the first matching row and assumes that row exists, since the result of
     * moveToFirst is not checked.
     */
    private String column(String column, String inappId) {
        Cursor cursor = new InsiderDatabaseHandler(context).getReadableDatabase()
                .rawQuery("select " + column + " from inapp where inapp_id=?", new String[]{inappId});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * Returns the WebView inside the fragment tagged Repo, or null when no in-app is shown; idling
     * first lets the fragment transaction complete.
     */
    private WebView trigger(String triggerName) {
        new InsiderDatabaseHandler(context).checkInapp(triggerName, context);
        shadowOf(Looper.getMainLooper()).idle();
        inappView shown = (inappView) activity.getFragmentManager().findFragmentByTag("Repo");
        return shown == null ? null : (WebView) ((FrameLayout) shown.getView()).getChildAt(0);
    }

    @Test
    public void triggerShowsFirstPriorityCampaignOnce() {
        InsiderDatabaseHandler database = new InsiderDatabaseHandler(context);
        // The campaigns are inserted out of order, so the test shows that priority 1 wins rather
        // than insertion order.
        database.addInappCampaign(campaign("second", "2", "always"));
        database.addInappCampaign(campaign("first", "1", "session"));

        // A trigger name that no campaign uses shows nothing.
        assertEquals(null, trigger("close"));

        WebView web = trigger("open");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>first</p>"));
        assertEquals("1", column("impression_count", "first"));
        // The session campaign is expected to drop to 0 remaining after one showing.
        assertEquals("0", column("impression_remaining", "first"));
        assertTrue(Insider.isInappInView(context));

        // While the in-view flag is set, another trigger must neither replace the shown campaign
        // nor count an impression for second.
        trigger("open");
        assertEquals("first", Insider.getCurrentInapp(context));
        assertEquals("0", column("impression_count", "second"));

        Insider.setInappInView(context, false);
        // With the flag cleared, first is not shown again in this session, so second follows and
        // the count for first stays 1.
        trigger("open");
        assertEquals("second", Insider.getCurrentInapp(context));
        assertEquals("1", column("impression_count", "first"));
    }

    @Test
    public void shownInappOpensLinksRunsJavascriptAndCloses() {
        // The javascriptEnabled preference is stored as the string true and must switch on
        // JavaScript in the WebView.
        context.getSharedPreferences("Insider", Context.MODE_PRIVATE).edit().putString("javascriptEnabled", "true").apply();
        new InsiderDatabaseHandler(context).addInappCampaign(campaign("first", "1", "always"));
        WebView web = trigger("open");
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // With activity checking on, starting an intent that nothing resolves throws; the link
        // must still be consumed and leave dismiss_type untouched.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unhandled://offer"));
        assertEquals(null, column("dismiss_type", "first"));
        shadowOf(activity.getApplication()).checkActivities(false);

        // A web link opens as ACTION_VIEW and records dismiss type 3.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/offer"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/offer", opened.getDataString());
        assertEquals("3", column("dismiss_type", "first"));

        // The first child of the WebView acts as the close control; clicking it removes the
        // fragment and clears the in-view flag.
        web.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Repo"));
        assertFalse(Insider.isInappInView(context));
    }
}
