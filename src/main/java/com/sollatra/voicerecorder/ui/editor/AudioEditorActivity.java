package com.sollatra.voicerecorder.ui.editor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.editor.AudioEditorFragment;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.utils.Utils;

/**
 * Hosts the audio editor for the recording passed under EXTRA_RECORD. The editor fragment is
 * retained, so it is added only on the first creation. Its layout's buttons use
 * android:onClick="onAction", which resolves here and is passed on to the fragment.
 */
public class AudioEditorActivity extends AppCompatActivity {

    public static final String EXTRA_RECORD = "EXTRA_RECORD";
    private static final String FRAGMENT_TAG = "audio_editor";

    public Record recording;
    private AudioEditorFragment editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, false);
        setContentView(R.layout.activity_audio_editor);

        // The fragment sets the title once the recording is open.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        recording = getIntent().getParcelableExtra(EXTRA_RECORD);

        editorFragment = (AudioEditorFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (editorFragment == null) {
            editorFragment = new AudioEditorFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, editorFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    public void onAction(View view) {
        if (editorFragment != null && editorFragment.isAdded()) {
            editorFragment.onAction(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
