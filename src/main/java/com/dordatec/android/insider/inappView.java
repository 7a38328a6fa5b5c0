/*
 * A fragment that shows the in-app HTML in a transparent WebView inside a full-size FrameLayout.
 * Every link the page navigates to is opened outside the app, and a successful open records
 * dismiss type "3" for the current in-app. Closing removes the fragment tagged "Repo" and clears
 * Insider's in-view flag, so checkInapp can show another in-app.
 */
package com.dordatec.android.insider;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class inappView extends Fragment {


    private FrameLayout lyt;
    private final String TAG = "inappView";
    /**
     * Set by inappCreator.showInit before the view is created, and loaded into the WebView as
     * HTML.
     */
    public String content;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return customizationInit();
    }

    private View customizationInit(){

        LinearLayout.LayoutParams lnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout ln = new FrameLayout(getActivity());
        ln.setLayoutParams(lnParam);

        FrameLayout.LayoutParams BtnParam = new FrameLayout.LayoutParams(100,100);
        BtnParam.gravity = Gravity.TOP | Gravity.END;

        LinearLayout.LayoutParams webParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        final WebView web = new WebView(getActivity());
        web.setBackgroundColor(0);
        web.setLayoutParams(webParam);
        String mimeType = "text/html";
        String encoding = "UTF-8";


        final Button mButton = new Button(getActivity());
        mButton.setWidth(35);
        mButton.setHeight(35);
        mButton.setBackgroundColor(0);



        web.setWebViewClient(new WebViewClient() {
            // Returning true for any non-null URL keeps the WebView from loading the page itself.
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (urlNewString != null) {
                    Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));

                    try {
                        view.getContext().startActivity(myintent);
                        // The dismissal is recorded only after startActivity succeeds.
                        Insider.setDismissType("3", Insider.getCurrentInapp(getActivity().getApplicationContext()), getActivity().getApplicationContext());
                    } catch (ActivityNotFoundException e) {
                        // No installed app opens this link: the in-app stays and no dismissal is recorded
                    }
                    return true;
                } else
                    return false;
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInapp();
            }
        });

        // JavaScript is turned on only when the stored entry is exactly "true". The equals call
        // needs the entry to be non-null.
        String jsStatus = Insider.getEntryFromSharedPreference("javascriptEnabled",getActivity().getApplicationContext());

        if(jsStatus.equals("true")){
            web.getSettings().setJavaScriptEnabled(true);
        }

        // A transparent 35 by 35 button is placed inside the WebView, and tapping it closes the
        // in-app.
        web.addView(mButton);

        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        web.setWebChromeClient(new WebChromeClient());

        // The HTML is loaded with an empty base URL and UTF-8 encoding.
        web.loadDataWithBaseURL("", content, mimeType, encoding, "");


        ln.addView(web);
        return ln;
    }

    public void setLayout(FrameLayout lm){
        lyt = lm;
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity state has been
     * saved. Clearing the in-view flag afterwards lets checkInapp show the next campaign.
     */
    public void closeInapp(){
        Fragment camp = getFragmentManager().findFragmentByTag("Repo");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(camp);
        transaction.commitAllowingStateLoss();
        Insider.setInappInView(getActivity().getApplicationContext(),false);

    }


}
