/*
 * Shows an in-app HTML message by adding an inappView fragment into a FrameLayout it creates with
 * a fixed id. Callers set the content with setInitContent and then call showInit, which copies the
 * HTML into the fragment and commits the add. The manager, HTML, size and location fields are
 * static, so they are shared by every instance and the last value set wins.
 */
package com.dordatec.android.insider;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class inappCreator {

    inappView newFragment = new inappView();
    /**
     * The transaction in createInit adds the fragment to this id, so the layout from getContent
     * must be attached to the activity's views before it runs.
     */
    private static final int CONTENT_VIEW_ID = 10101010;

    private FrameLayout frm;
    private static FragmentManager manager;

    public final int locationTOP = Gravity.TOP;
    public final int locationBOTTOM = Gravity.BOTTOM;

    private static int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private static int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private static int locationInit = Gravity.CENTER;
    private static String htmlContent = "";


    public inappCreator(Context context,FragmentManager mngr){
        frm = new FrameLayout(context);
        frm.setId(CONTENT_VIEW_ID);
        manager = mngr;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FragmentTransaction createInit(){

        FragmentTransaction ft = manager.beginTransaction();
        try {
            newFragment.setLayout(frm);
            // The tag "Repo" is the one inappView.closeInapp looks up to remove the fragment. The
            // transaction returned to the caller is already committed.
            ft.add(CONTENT_VIEW_ID, newFragment, "Repo").commit();

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return  ft;

    }

    public void setLocationInit(int locationId){
        locationInit = locationId;
    }

    public void setInitScale(int Height,int Width){
        height = Height;
        width = Width;
    }

    public void setInitContent(String HtmlContent){
        // The content is wrapped in a div, and a close image goes before it that calls
        // performCloseClick on a JavaScript object named ok when tapped.
        HtmlContent = "<img  onclick=\"ok.performCloseClick();\" src='http://assets.example/close-button.png' style='z-index: 99999999;margin-top:-9px;width:25px;position: absolute;left: 0px;display: inline-block;'>" +
                      "<div style='margin: 0 auto;'>" + HtmlContent + "</div>";
        htmlContent = HtmlContent;
    }

    public FragmentTransaction showInit(){
        // The fragment's content must be set before the add, because the fragment loads it when
        // its view is created.
        newFragment.content = htmlContent;
        return createInit();
    }

    public View getContent(){
        return frm;
    }


    public FrameLayout.LayoutParams getScale() {

             FrameLayout.LayoutParams   nb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
             // The layout always wraps its content. Its gravity comes from setLocationInit and
             // defaults to center.
             nb.gravity = locationInit;
         return nb;
    }

}
