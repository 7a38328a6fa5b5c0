/*
 * Stores in-app campaigns in a SQLite table and picks one to show when a trigger fires.
 * addInappCampaign inserts one row per call. checkInapp, if no in-app is on screen, selects the
 * best active row for a trigger and updates its impression counters. It then reports the
 * impression and hands the row to Insider.showInapp. Every column is text, so numeric fields are
 * stored and sorted as strings.
 */
package com.dordatec.android.insider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InsiderDatabaseHandler extends SQLiteOpenHelper {

    String TAG = "InsiderDatabaseHandler";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "insiderDatabase";
    private static final String TABLE_INAPPS = "inapp";

    /**
     * Every column uses text type, so "ORDER BY priority" sorts text: the priorities "2" and "10"
     * come out as "10" first.
     */
    final String createInappTableSql =
            "create table if not exists "+TABLE_INAPPS+" ("+
                    "id integer primary key autoincrement, " + // define the 'id' column as the primary key
                    "trigger text," +
                    "active text," +
                    "priority text ," +
                    "dismiss_type text," +
                    "inapp_id text," +
                    "variant_id text," +
                    "template text," +
                    "push_trigger text," +
                    "html text," +
                    "width text," +
                    "height text," +
                    "impression_count text," +
                    "impression_remaining text," +
                    "shown_type text" +
            ")";

    /**
     * checkInapp reads cursor columns by index in this order: 4 is inapp_id, 5 is variant_id, 11
     * is impression_count, 12 is impression_remaining and 13 is shown_type.
     */
    private static final String COLUMNS[] = new String[]{
            "trigger",
            "active",
            "priority",
            "dismiss_type",
            "inapp_id",
            "variant_id",
            "template",
            "push_trigger",
            "html",
            "width",
            "height",
            "impression_count",
            "impression_remaining",
            "shown_type"
    };


    /**
     * Nothing checks for duplicates, so adding the same inapp_id twice makes two rows. Any
     * exception is printed and swallowed.
     */
    public void addInappCampaign(InappCampaign inappCampaign) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // The table is created here as well as in onCreate, so an insert still works if the
            // table is missing.
            if (!isTableExists(db, TABLE_INAPPS, db.isOpen()))
                db.execSQL(createInappTableSql);

            ContentValues values = new ContentValues();

            values.put("trigger", inappCampaign.getTrigger());
            values.put("active", inappCampaign.getActive());
            values.put("priority", inappCampaign.getPriority());
            values.put("dismiss_type", inappCampaign.getDismiss_type());
            values.put("inapp_id", inappCampaign.getInapp_id());
            values.put("variant_id", inappCampaign.getVariant_id());
            values.put("template", inappCampaign.getTemplate());
            values.put("push_trigger", inappCampaign.getPush_trigger());
            values.put("html", inappCampaign.getHtml());
            values.put("width", inappCampaign.getWidth());
            values.put("height", inappCampaign.getHeight());
            values.put("impression_count", inappCampaign.getImpression_count());
            values.put("impression_remaining", inappCampaign.getImpression_remaining());
            values.put("shown_type", inappCampaign.getShown_type());

            db.insert(TABLE_INAPPS, null, values);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InsiderDatabaseHandler(Context context) {
        // Version 1 of the "insiderDatabase" file, created on first access through
        // getWritableDatabase.
        super(context, DATABASE_NAME,
                null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
          db.execSQL(createInappTableSql);
    }

    /**
     * An upgrade drops every stored campaign instead of migrating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INAPPS);

        // create fresh table
        this.onCreate(db);
    }

    /**
     * Does nothing while Insider reports an in-app in view, so at most one in-app is shown at a
     * time.
     */
    public  void checkInapp(String triggerName, Context applicationContext) {

        SQLiteDatabase db = this.getWritableDatabase();
        InappCampaign inapp = new InappCampaign();

        if(! Insider.isInappInView(applicationContext)) {
            // ORDER BY and LIMIT are written inside the selection string, so the query returns at
            // most one row: the lowest-priority active campaign for this trigger with impressions
            // left.
            Cursor cursor = db.query(TABLE_INAPPS, // a. table
                    COLUMNS, // b. column names
                    "trigger =? and active=1 and impression_remaining >0 ORDER BY priority ASC LIMIT 1", // c. selections
                    new String[]{triggerName}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null); // g. order by
            if (cursor.moveToFirst()) {
                do {
                    String shown_type = cursor.getString(13);
                    // Example: a stored count of "4" becomes 5, which is reported and written back
                    // below.
                    int newImpressionCount = Integer.parseInt(cursor.getString(11)) + 1;
                    String inapp_id = cursor.getString(4);
                    String variant_id = cursor.getString(5);


                    Insider.setImpressionForInapp(newImpressionCount, inapp_id, variant_id, applicationContext);

                    // For session and user campaigns the remaining count is zeroed, so later
                    // queries skip them.
                    if (shown_type.equals("session") || shown_type.equals("user"))
                        db.execSQL("Update inapp set impression_remaining =0 where inapp_id=?", new Object[]{inapp_id});


                    // The update uses inapp_id only, so every row sharing that id gets the new
                    // count.
                    String updateImpressionSql = "Update inapp set impression_count =" + newImpressionCount + " where inapp_id=?";
                    db.execSQL(updateImpressionSql, new Object[]{inapp_id});


                    // The object is filled from values the cursor read before the updates, so its
                    // impression_count is the old count, not newImpressionCount.
                    inapp.setTrigger(cursor.getString(0));
                    inapp.setActive(cursor.getString(1));
                    inapp.setPriority(cursor.getString(2));
                    inapp.setDismiss_type(cursor.getString(3));
                    inapp.setInapp_id(cursor.getString(4));
                    inapp.setVariant_id(cursor.getString(5));
                    inapp.setTemplate(cursor.getString(6));
                    inapp.setPush_trigger(cursor.getString(7));
                    inapp.setHtml(cursor.getString(8));
                    inapp.setWidth(cursor.getString(9));
                    inapp.setHeight(cursor.getString(10));
                    inapp.setImpression_count(cursor.getString(11));
                    inapp.setImpression_remaining(cursor.getString(12));
                    inapp.setShown_type(cursor.getString(13));

                    Insider.showInapp(applicationContext, inapp);

                } while (cursor.moveToNext());
            }
        }

    }

    /**
     * Runs the given statement on the writable database, and any exception reaches the caller.
     */
    public void executeSql(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * Returns true when sqlite_master has at least one entry whose tbl_name equals the given name.
     * The name is placed directly inside the quoted SQL literal.
     */
    public boolean isTableExists(SQLiteDatabase db, String tableName,
                                 boolean openDb) {
        // When openDb is true, a closed database or a writable one is replaced by
        // getReadableDatabase. Only the local reference changes, not the caller's.
        if (openDb) {
            if (db == null || !db.isOpen()) {
                db = getReadableDatabase();
            }

            if (!db.isReadOnly()) {
                db = getReadableDatabase();
            }
        }

        Cursor cursor = db
                .rawQuery(
                        "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                                + tableName + "'", null);
        // The cursor is closed on both paths before returning.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }



}
