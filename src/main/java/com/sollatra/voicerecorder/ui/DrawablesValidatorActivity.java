/*
 * Blocks use of the app when a drawable lookup fails: validateDrawables finishes the calling
 * activity and starts this screen in its place. The screen logs an app_corrupted analytics event
 * and builds its whole layout in code. The layout is a vertically centered column with a header, a
 * message and a button that opens this package's store page, showing a toast if that view intent
 * cannot be started.
 */
package com.sollatra.voicerecorder.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollatra.voicerecorder.R;

public class DrawablesValidatorActivity extends Activity {

    /**
     * Looks up a drawable by a fixed numeric resource id. Only Resources.NotFoundException
     * triggers the redirect, and the caller is finished before the new screen starts.
     */
    public static void validateDrawables(@NonNull Activity activity) {

        try {
            ContextCompat.getDrawable(activity, 2131231116);
        } catch (Resources.NotFoundException e) {
            activity.finish();
            activity.startActivity(new Intent(activity, DrawablesValidatorActivity.class));
        }

    }

    /**
     * h and w are passed, in that order, to LayoutParams(width, height). The -1 gravity that every
     * caller passes is the default value of LayoutParams.gravity.
     */
    private LinearLayout.LayoutParams spaceParams(int h,int w,int weight,int gravity)
    {
        LinearLayout.LayoutParams _space_params = new LinearLayout.LayoutParams(h,w);
        _space_params.weight = weight;
        _space_params.gravity = gravity;
        return _space_params;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this).logEvent("app_corrupted", null);

        // Pixels per dp, truncated to an int. At density 2.0 it is 2, so _16dp is 32 px; at
        // density 1.5 it truncates to 1, so _16dp becomes 16 px instead of 24.
        int _dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        int _8dp = 8 * _dp, _16dp = 16 * _dp,_36dp = 36 * _dp,_80dp = _dp * 80;

        LinearLayout _layout = new LinearLayout(this);
        _layout.setOrientation(LinearLayout.VERTICAL);
        _layout.setGravity(Gravity.CENTER_HORIZONTAL);
        _layout.setPadding(_80dp,_16dp,_80dp,_16dp);

        Space space = new Space(this);

        TextView header = new TextView(this);
        header.setPadding(0,_16dp, 0,_16dp);
        header.setTextSize(22);
        header.setGravity(Gravity.START);
        header.setTextColor( Color.rgb(33,33,33));
        header.setText("Re-install app");

        TextView text = new TextView(this);
        text.setPadding(0,_8dp, 0,_36dp);
        text.setTextColor(Color.rgb(33,33,33));
        text.setTextSize(16);
        text.setText("This copy of app is corrupted and can't be launched.\n\nPlease, install original version from Google Play");

        AppCompatButton button = new AppCompatButton(this);
        button.setPadding(_16dp,_8dp,_16dp,_8dp);
        ViewCompat.setBackgroundTintList(button,ContextCompat.getColorStateList(this,R.color.colorPrimary));
        button.setText("Continue");
        // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        button.setTextColor(-1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Opens the store's web page for this package; any exception, such as no app
                    // handling the intent, is reported with a short toast.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName())));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Can't open Google Play", Toast.LENGTH_SHORT).show();
                }

            }
        });

        Space space2 = new Space(this);


        // The two Spaces have weight 1 and the content has weight 0, so leftover height is split
        // between the Spaces and the header, text and button sit vertically centered.
        _layout.addView(space,spaceParams(0,0,1,-1));
        _layout.addView(header,spaceParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,-1));
        _layout.addView(text,spaceParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,-1 ));
        _layout.addView(button,spaceParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,-1));
        _layout.addView(space2,spaceParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,1,-1));

        setContentView(_layout);
    }
}
