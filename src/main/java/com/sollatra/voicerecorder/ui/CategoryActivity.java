/*
 * Lets the user name a category, pick one of 12 colors and one of 12 icons, and hands the choice
 * back to the calling activity. Starting values come from intent extras, and saved instance state
 * overrides them after recreation. selectColor and selectIcon store the number and highlight the
 * matching view's SelectableContainerView parent. Each edit of the name invalidates the options
 * menu, so the save item is re-enabled or disabled by the name's length. Save puts _color, _icon,
 * _full_name and _source_name into a RESULT_OK intent and logs an analytics event; leaving any
 * other way keeps RESULT_CANCELED.
 */
package com.sollatra.voicerecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.ui.views.SelectableContainerView;
import com.sollatra.voicerecorder.utils.Utils;

public class CategoryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Color and icon numbers run from 1 to 12 in the order used by selectColor and selectIcon. The
     * defaults, 3 (red) and 1 (tag_default), are also the fallbacks when the extras lack these
     * keys.
     */
    private int selectedColor = 3,selectedIcon = 1;
    /**
     * Name passed in by the caller and returned unchanged as _source_name on save; it is null when
     * the activity starts without extras.
     */
    private String sourceName;

    /**
     * Updates all twelve color views on each call, so only the one matching id stays selected. For
     * example, selectColor(5) selects blue and clears the other eleven, while an id outside 1-12
     * is still stored but leaves none selected.
     */
    private void selectColor(int id)
    {
        selectedColor = id;

        updateSelection(findViewById(R.id.orange),id == 1);
        updateSelection(findViewById(R.id.deep_orange),id == 2);
        updateSelection(findViewById(R.id.red),id == 3);
        updateSelection(findViewById(R.id.pink),id == 4);
        updateSelection(findViewById(R.id.blue),id == 5);
        updateSelection(findViewById(R.id.indigo),id == 6);
        updateSelection(findViewById(R.id.lime),id == 7);
        updateSelection(findViewById(R.id.green),id == 8);
        updateSelection(findViewById(R.id.teal),id == 9);
        updateSelection(findViewById(R.id.blue_grey),id == 10);
        updateSelection(findViewById(R.id.grey),id == 11);
        updateSelection(findViewById(R.id.brown),id == 12);
    }
    private void selectIcon(int id)
    {
        selectedIcon = id;

        updateSelection(findViewById(R.id.tag_default),1 == id);
        updateSelection(findViewById(R.id.tag_heart),2 == id);
        updateSelection(findViewById(R.id.group),3 == id);
        updateSelection(findViewById(R.id.phone),4 == id);
        updateSelection(findViewById(R.id.guitar),5 == id);
        updateSelection(findViewById(R.id.work),6 == id);
        updateSelection(findViewById(R.id.bulletin),7 == id);
        updateSelection(findViewById(R.id.music),8 == id);
        updateSelection(findViewById(R.id.school),9 == id);
        updateSelection(findViewById(R.id.trash),10 == id);
        updateSelection(findViewById(R.id.cactus),11 == id);
        updateSelection(findViewById(R.id.folder),12 == id);
    }
    /**
     * Selection is shown on the parent container, not on the view itself; a parent of any other
     * type is left untouched.
     */
    private void updateSelection(View view,boolean selected)
    {
        if(view.getParent() instanceof SelectableContainerView)
            ((SelectableContainerView)view.getParent()).setSelected(selected);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.applyTheme(this,false);

        setContentView(R.layout.activity_create_category);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");


        // Extras are read first and saved state second, so after recreation the restored name,
        // color and icon win over what the caller passed.
        if(getIntent() != null &&getIntent().getExtras() != null)
        {
            sourceName = getIntent().getExtras().getString("_source_name");
            selectedColor = getIntent().getExtras().getInt("_source_color",3);
            selectedIcon = getIntent().getExtras().getInt("_source_icon",1);

            ((EditText)findViewById(R.id.recording_name)).setText(sourceName);

        }

        if(savedInstanceState != null)
        {
            ((EditText)findViewById(R.id.recording_name)).setText(savedInstanceState.getString("_full_name"));
            // These reads have no fallback, but onSaveInstanceState always writes both keys, so
            // they are present whenever savedInstanceState is not null.
            selectedColor = savedInstanceState.getInt("_color");
            selectedIcon = savedInstanceState.getInt("_icon");
        }


        findViewById(R.id.tag_default).setOnClickListener(tagClickListener);
        findViewById(R.id.tag_heart).setOnClickListener(tagClickListener);
        findViewById(R.id.group).setOnClickListener(tagClickListener);
        findViewById(R.id.phone).setOnClickListener(tagClickListener);
        findViewById(R.id.guitar).setOnClickListener(tagClickListener);
        findViewById(R.id.work).setOnClickListener(tagClickListener);
        findViewById(R.id.bulletin).setOnClickListener(tagClickListener);
        findViewById(R.id.music).setOnClickListener(tagClickListener);
        findViewById(R.id.school).setOnClickListener(tagClickListener);
        findViewById(R.id.trash).setOnClickListener(tagClickListener);
        findViewById(R.id.cactus).setOnClickListener(tagClickListener);
        findViewById(R.id.folder).setOnClickListener(tagClickListener);

        // Applies the highlight for whatever values survived the extras and saved-state steps;
        // this must run after setContentView so the views exist.
        selectColor(selectedColor);
        selectIcon(selectedIcon);


        ((EditText)findViewById(R.id.recording_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilding the menu runs onCreateOptionsMenu again, which recomputes from the
                // new text length whether save is enabled.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Default result, so leaving by the up arrow or back returns RESULT_CANCELED unless save
        // replaces it.
        setResult(RESULT_CANCELED);
    }

    /**
     * Shared by all twelve icon views registered in onCreate; maps each view id to its icon number
     * in the same order as selectIcon.
     */
    public View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.tag_default:selectIcon(1);break;
                case R.id.tag_heart:selectIcon(2);break;
                case R.id.group:selectIcon(3);break;
                case R.id.phone:selectIcon(4);break;
                case R.id.guitar:selectIcon(5);break;
                case R.id.work:selectIcon(6);break;
                case R.id.bulletin:selectIcon(7);break;
                case R.id.music:selectIcon(8);break;
                case R.id.school:selectIcon(9);break;
                case R.id.trash:selectIcon(10);break;
                case R.id.cactus:selectIcon(11);break;
                case R.id.folder:selectIcon(12);break;
            }

        }
    };
    /**
     * Maps each color view id to its number in the same order as selectColor; ids not listed are
     * ignored.
     */
    public void onColorPick(View view)
    {
        switch (view.getId())
        {
            case R.id.orange: selectColor(1);break;
            case R.id.deep_orange: selectColor(2);break;
            case R.id.red: selectColor(3);break;
            case R.id.pink: selectColor(4);break;
            case R.id.blue: selectColor(5);break;
            case R.id.indigo: selectColor(6);break;
            case R.id.lime: selectColor(7);break;
            case R.id.green: selectColor(8);break;
            case R.id.teal: selectColor(9);break;
            case R.id.blue_grey: selectColor(10);break;
            case R.id.grey: selectColor(11);break;
            case R.id.brown: selectColor(12);break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared before inflating so that each rebuild holds exactly one set of save menu items.
        menu.clear();

        getMenuInflater().inflate(R.menu.save, menu);

        EditText editText = findViewById(R.id.recording_name);

        MenuItem saveItem = menu.findItem(R.id.action_save);
        // Save needs at least three characters: "Hi" (length 2) leaves it disabled, while "Work"
        // (length 4) enables it.
        saveItem.setEnabled(editText != null && editText.length() > 2);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case  android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                Intent data = new Intent();

                // The extras use the same keys as the saved instance state, and setResult runs
                // before finish so the caller receives them.
                data.putExtra("_color", selectedColor);
                data.putExtra("_icon", selectedIcon);

                data.putExtra("_full_name", ((EditText) findViewById(R.id.recording_name)).getText().toString());
                data.putExtra("_source_name",sourceName);

                setResult(RESULT_OK, data);

                Bundle bundle = new Bundle();
                bundle.putInt("colorID",selectedColor);
                bundle.putInt("iconID",selectedIcon);

                // The analytics event carries only the color and icon numbers, not the name.
                FirebaseAnalytics.getInstance(this).logEvent("create_category", bundle);


                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Hides the soft keyboard through the name field's window token whenever the screen
        // pauses, including when it finishes after save.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.recording_name)).getWindowToken(), 0);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same three values that onCreate reads back when savedInstanceState is not
        // null.
        outState.putString("_full_name", ((EditText) findViewById(R.id.recording_name)).getText().toString());
        outState.putInt("_color", selectedColor);
        outState.putInt("_icon", selectedIcon);
        super.onSaveInstanceState(outState);
    }
}
