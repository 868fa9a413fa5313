/*
 * Shows one record's note in an editable field and saves it back when the screen pauses. onCreate
 * reads the AUDIO_ID extra, looks the record up through RecordManager, and fills the field with
 * the cursor at the end. onPause stores the current text under the record's path and hides the
 * keyboard. The record field links the two steps: onCreate sets it, and onPause saves only when it
 * is non-null.
 */
package com.sollatra.voicerecorder.utils;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.consent.RecordManager;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;

/** Lets the user edit the note of a record. */
public class NoteActivity extends AppCompatActivity {

  private AppCompatEditText noteText;
  private long audioId = -1;
  private Record record = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The theme is set after super.onCreate but before setContentView, so the inflated layout and
    // the action bar pick up the dark style.
    Utils.applyTheme(this, true);

    if (getResources().getBoolean(R.bool.player_portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.activity_note);

    noteText = findViewById(R.id.note_text);

    Bundle extras = this.getIntent().getExtras();

    audioId = extras.getLong("AUDIO_ID");

    record = RecordManager.getInstance(this).findRecord(audioId);

    getSupportActionBar().setTitle("");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    String note = record.note;

    noteText.setText(note);
    // This puts the cursor after the last character; a null note gives position 0.
    noteText.setSelection(note != null ? note.length() : 0);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        super.onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {

    super.onPause();

    if (record != null) {
      RecordManager.getInstance(this)
          .updateNote(
              record.getPath(),
              noteText.getText() != null ? noteText.getText().toString() : "");
    }

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(noteText.getWindowToken(), 0);
  }
}
