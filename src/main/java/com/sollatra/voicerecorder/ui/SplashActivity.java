/*
 * Shows a splash once per process and then opens MainActivity after a short delay sent through a
 * Handler. On the first run according to PermissionPrefs, a permission note appears first, and its
 * OK button either continues or asks for storage and audio permissions. The permission result
 * continues whether or not access was granted. The static firstLaunch flag makes any later
 * creation in the same process go straight to the main screen. Back presses are ignored.
 */
package com.sollatra.voicerecorder.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.prefs.PermissionPrefs;

public class SplashActivity extends AppCompatActivity {
    /**
     * Static, so the value lasts as long as the process rather than one activity instance.
     */
    private static boolean firstLaunch = true;
    /**
     * Any message opens the main screen, whatever its what value.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            openMainActivity(false);
            return false;
        }
    };

    private Handler handler;

    private void showPermissionNote() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.contentColorRes(R.color.mainTextColor);
        builder.content(R.string.permissions_note);
        builder.positiveText(android.R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // When reading storage and recording audio are both already granted, the
                        // app continues after 100 ms. Otherwise the system dialog runs, and
                        // onRequestPermissionsResult continues afterwards.
                        if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.RECORD_AUDIO)
                                        == PackageManager.PERMISSION_GRANTED) {
                            handler.sendEmptyMessageDelayed(0, 100);
                        } else {
                            ActivityCompat.requestPermissions(SplashActivity.this, new String[]{

                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO
                            }, 0);
                        }
                    }
                });
        // Only its button closes the note, so the splash always goes on to the main screen.
        builder.show().setCancelable(false);
    }

    private void openMainActivity(boolean withAnimation) {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing main activity instance forward instead of stacking a
        // new one, and finish keeps the splash out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if(!withAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (firstLaunch) {
            firstLaunch = false;
            setContentView(R.layout.activity_splash);

            handler = new Handler(handlerCallback);

            PermissionPrefs prefs = new PermissionPrefs(this);

            if (prefs.shouldShowPermissionNote()) {
                // Marked as shown before it is displayed, so the note appears only once even if
                // the app is closed while it is open.
                prefs.setPermissionNoteShown();
                showPermissionNote();
            } else {
                handler.sendEmptyMessageDelayed(0, 150);
            }
        } else {
            openMainActivity(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read, so the app moves on after a denial as well.
        handler.sendEmptyMessageDelayed(0, 150);
    }
}
