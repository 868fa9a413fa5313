/*
 * Shows a recording's details (format, duration, size, folder, name) and lets the user rename it,
 * pick a category, mark it as a favourite, share it or delete it before leaving. The recording
 * fields come from the launching intent's extras or, after recreation, from the saved instance
 * state. Both use the same keys, so restoreState and onSaveInstanceState must stay in step. The
 * category strip is built from the categories list, and the click handlers, the highlighting and
 * the save all share the selectedCategory index. Saving goes through RecordManager and returns the
 * final path and category name as the activity result, which is RESULT_CANCELED until a save or
 * delete succeeds.
 */
package com.sollatra.voicerecorder.ui;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.NotesDatabase;
import app.consent.RecordManager;
import app.consent.SettingsStore;
import app.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;

import app.recorder.FileNameUtils;

public class SaveActivity extends AppCompatActivity implements View.OnClickListener {
    private NotesDatabase db;
    private SettingsStore prefs;

    private EditText nameEdit;
    private AppCompatButton deleteButton;
    private AppCompatButton shareButton;

    private LinearLayout horizontalContent;



    // Recording info
    private String path;
    /**
     * The file name with its extension; name holds it without the extension and is what the edit
     * box starts with and what saveRecording compares against to decide whether to rename.
     */
    private String fullName;
    private String name;
    /**
     * A format code that FileNameUtils.getFormatName turns into the label shown.
     */
    private int format;
    /**
     * Treated as whole seconds when shown, e.g. 125 displays as 02:05.
     */
    private int duration;
    private int fileLength;
    private boolean favourite;

    /**
     * Indexes both categories and the children of horizontalContent; the two line up because chips
     * are added in list order. A restored index outside the list makes categories.get throw in
     * highlightSelectedCategory and saveRecording.
     */
    private int selectedCategory = 0;
    /**
     * Replaced by the list from the extras in restoreState; without extras it stays empty and no
     * chips are built.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    /**
     * Fills the info fields, the name box and the category strip from the fields restoreState set,
     * and highlights the restored selection once every chip exists.
     */
    private void showRecordingInfo() {
        TextView encoding = findViewById(R.id.encoding);
        encoding.setText(String.format("%s", FileNameUtils.getFormatName(format)));

        TextView duration = findViewById(R.id.duration);
        duration.setText(String.format("%02d:%02d", this.duration / 60, this.duration % 60));

        TextView size = findViewById(R.id.size);
        // Divides the stored length by 1024 and prints two decimals, e.g. 2048 shows as 2.00.
        size.setText(String.format("%.2f MB", (fileLength / 1024f)));

        TextView directory = findViewById(R.id.directory);
        directory.setText(parentDirectory(path));

        nameEdit.setText(name);

        for (Category category : categories) {
            addCategoryView(category.getName(), Utils.getCategoryIcon(category, this));
        }
        highlightSelectedCategory();

    }

    /**
     * Adds one chip to the end of the strip. Its click handler reads the chip's position with
     * indexOfChild at click time instead of capturing an index, so the position matches the list
     * only while the strip holds nothing but category chips in list order.
     */
    private void addCategoryView(String name, @DrawableRes int iconRes) {
        // Inflated with no parent, so the XML root's layout params are dropped and the itemParams
        // below apply instead.
        final View item = LayoutInflater.from(this).inflate(R.layout.save_category_item, null);
        TextView title = item.findViewById(R.id.title);
        title.setText(name);

        ImageView icon = item.findViewById(R.id.icon);
        icon.setImageResource(iconRes);


        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = Utils.dpToPx(4);
        itemParams.setMargins(margin, margin, margin, margin);


        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = horizontalContent.indexOfChild(item);
                highlightSelectedCategory();
            }
        });

        horizontalContent.addView(item, itemParams);
    }

    /**
     * Reads every field from a bundle with the keys onSaveInstanceState writes, so it serves both
     * the intent extras and recreation. name is derived here rather than stored. Missing int keys
     * read as 0, and a missing favourite flag reads as false.
     */
    private void restoreState(Bundle extras) {
        fullName = extras.getString("_full_name");
        path = extras.getString("_path");
        name = FileNameUtils.removeExtension(fullName);
        format = extras.getInt("_format");
        fileLength = extras.getInt("_file_length");
        duration = extras.getInt("_duration");
        selectedCategory = extras.getInt("_current_category");
        favourite = extras.getBoolean("_favourites", false);
        categories = extras.getParcelableArrayList("_categories");
    }

    /**
     * Returns the folder part of the path, e.g. /a/b/c.m4a gives /a/b; File.getParent returns null
     * for a bare file name.
     */
    private String parentDirectory(String path) {
        File file = new File(path);
        return file.getParent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated views pick up the theme.
        Utils.applyTheme(SaveActivity.this, false);

        // Default result: leaving with Up or Back reports a cancel, and only a successful save or
        // delete changes it.
        setResult(RESULT_CANCELED);


        // Saved state takes priority over the intent, so a selection and favourite flag changed on
        // this screen survive recreation; with neither source, the fields keep their defaults.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else if (getIntent().getExtras() != null) {
            restoreState(getIntent().getExtras());
        }



        setContentView(R.layout.activity_save);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deleteButton = findViewById(R.id.delete_button);
        shareButton = findViewById(R.id.share);
        // Tints the compound drawables of both buttons with the theme's buttonColor;
        // getCompoundDrawablesRelative returns nulls for the unused sides, and the loops skip
        // them.
        Drawable[] drawables = deleteButton.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable == null) {
                continue;
            }
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable,
                    ContextCompat.getColor(this, Utils.getThemeResourceId(this, R.attr.buttonColor)));
        }
        drawables = shareButton.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable == null) {
                continue;
            }
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable,
                    ContextCompat.getColor(this, Utils.getThemeResourceId(this, R.attr.buttonColor)));
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Both buttons are routed to this activity's onClick, which branches on the view id.
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        horizontalContent = findViewById(R.id.horizontal_content);

        nameEdit = findViewById(R.id.recording_name);
        // Each text change invalidates the options menu, so onCreateOptionsMenu runs again and
        // re-evaluates whether Save is enabled.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        prefs = new SettingsStore(this);
        db = new NotesDatabase(this);

        // Must come after the lookups above because showRecordingInfo writes into nameEdit and
        // horizontalContent.
        showRecordingInfo();
        animateChildren();
    }

    /**
     * Runs from the dialog's positive button. On success it returns RESULT_OK with an intent whose
     * action is ACTION_DELETE, which sets it apart from a save result with no action, and then
     * closes. On failure the screen stays open and the result is unchanged.
     */
    private void deleteRecording(DialogInterface dialog, int which) {
        if (RecordManager.getInstance(this).deleteRecord(path)) {
            Toast.makeText(this, fullName + " deleted", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, new Intent("ACTION_DELETE"));
            finish();
        } else {
            Toast.makeText(this, "An error occurred while deleting recording", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the content view so the loop runs after layout. Each direct child fades in from 0
     * to its current alpha over 140 ms, and child i starts after 100 * i + 200 ms, so the third
     * child (i = 2) starts at 400 ms.
     */
    private void animateChildren() {
        final LinearLayout content = findViewById(R.id.content);
        content.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < content.getChildCount(); i++) {
                    View view = content.getChildAt(i);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", 0f, view.getAlpha());
                    animation.setDuration(140);
                    animation.setStartDelay(100 * i + 200);
                    animation.start();
                    // Must come after ofFloat has read the original alpha as the end value;
                    // zeroing it earlier would make every fade end at 0.
                    view.setAlpha(0f);

                }
            }
        });
    }

    /**
     * Colours the selected chip's title and icon with the category's own colour and every other
     * chip with the theme's colorOnSurfaceVariant. It returns early on an empty list because
     * categories.get would throw.
     */
    private void highlightSelectedCategory() {
        if (categories.size() == 0) {
            return;
        }
        int inactiveColor = ContextCompat.getColor(this, Utils.getThemeResourceId(this, R.attr.colorOnSurfaceVariant));
        // The colour index is shifted down by one before the lookup, so a category with index 3 is
        // looked up as 2.
        int activeColor = ContextCompat.getColor(this, Record.getCircleColorRes(categories.get(selectedCategory).getColorIndex() - 1));
        for (int i = 0; i < horizontalContent.getChildCount(); i++) {
            View item = horizontalContent.getChildAt(i);
            TextView title = item.findViewById(R.id.title);
            title.setTextColor(selectedCategory == i ? activeColor : inactiveColor);
            ImageView icon = item.findViewById(R.id.icon);
            ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(selectedCategory == i ? activeColor : inactiveColor));

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.delete_button:
                // Deletion happens only in deleteRecording, which is wired to the dialog's
                // positive button.
                String message = fullName + " will be permanently deleted.";
                MessageDialog dialog = MessageDialog.create(this, getString(R.string.delete), message);
                dialog.setNegativeButton(android.R.string.cancel);
                dialog.setPositiveButton(R.string.delete, (dialog1, which) -> SaveActivity.this.deleteRecording(dialog1, which));
                dialog.show();
                break;
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The constructor's action is replaced here, so the file goes out as a one-item
                // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list.
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("audio/*");
                ArrayList < Uri > fileUris = new ArrayList<>();
                File file = new File(path);
                // The authority is the package name plus .provider and must match the declared
                // FileProvider; getUriForFile throws IllegalArgumentException for a file outside
                // the provider's configured paths.
                Uri uriForFile = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                fileUris.add(uriForFile);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                break;

        }
    }

    /**
     * Flips favourite immediately, but swaps the heart image only when the rotation ends, then
     * plays a zoom. The flag is persisted only by saveRecording, and only when it is true.
     */
    public void onHeartClick(View view) {
        favourite = !favourite;
        final ImageView heartView = (ImageView) view;

        Animation myRotation = AnimationUtils.loadAnimation(SaveActivity.this, R.anim.rotate);
        myRotation.setDuration(220);
        myRotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                heartView.setImageResource(favourite ? R.drawable.ic_heart_filled_22 : R.drawable.ic_heart_22);
                heartView.startAnimation(AnimationUtils.loadAnimation(SaveActivity.this, R.anim.zoom_in_out));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        heartView.startAnimation(myRotation);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the current_activity crash-report key every time this screen resumes.
        FirebaseCrashlytics.getInstance().setCustomKey("current_activity", "SaveActivity");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        MenuItem saveItem = menu.findItem(R.id.action_save);
        // Save needs at least three characters, and it starts disabled if nameEdit has not been
        // looked up yet.
        saveItem.setEnabled(nameEdit != null && nameEdit.length() > 2);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // A failed save (a sanitised name that is too short, or a rename clash) keeps the
                // screen open so the user can fix the name.
                if (!saveRecording()) {
                    return true;
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renames the file only if the sanitised name differs from the original name, applies the
     * category and favourite flag to the resulting path, and returns that path plus the category
     * name as RESULT_OK data. The length check runs on the sanitised text, so a name the menu
     * allowed can still fail. On failure it returns false and leaves the result unchanged; with a
     * null nameEdit it returns true and sets no result.
     */
    public boolean saveRecording() {
        String outputPath = path;
        if (nameEdit != null) {
            String newName = Utils.sanitizeFileName(nameEdit.getText().toString());
            if (newName.length() < 3) {
                return false;
            }
            if (!newName.equals(name)) {
                // A null return is taken to mean a file with that name already exists.
                File renamedFile = RecordManager.getInstance(this).renameRecord(path, newName);
                if (renamedFile == null) {
                    Toast.makeText(this, "File with the same name already exists", Toast.LENGTH_SHORT).show();
                    return false;
                }
                outputPath = renamedFile.getAbsolutePath();
            }
            String category = null;
            if (categories.size() > 0) {
                category = categories.get(selectedCategory).getName();
            }
            // A missing or empty category name leaves the recording's category as it was.
            if (category != null && !category.isEmpty()) {
                RecordManager.getInstance(this).setCategory(outputPath, category);
            }
            // Only true is ever written, so this screen never clears an existing favourite.
            if (favourite) {
                RecordManager.getInstance(this).setFavorite(outputPath, favourite);
            }
            Intent data = new Intent();
            data.putExtra("_path", outputPath);
            // This key carried an index on the way in, but the result stores the category name, or
            // null.
            data.putExtra("_current_category", category);

            setResult(RESULT_OK, data);
        }
        return true;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys restoreState reads; name is not stored because restoreState
        // rebuilds it from _full_name.
        outState.putString("_full_name", fullName);
        outState.putString("_path", path);
        outState.putInt("_format", format);
        outState.putInt("_file_length", fileLength);
        outState.putInt("_duration", duration);
        outState.putInt("_current_category", selectedCategory);
        outState.putParcelableArrayList("_categories", categories);
        outState.putBoolean("_favourites", favourite);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        db.close();
        super.onDestroy();
    }

    public void onNoteClick(View view) {
        view.getId();
    }

    public void onShareClick(View view) {
    }
}
