/*
 * Shows the current theme name on the appearance screen and opens ThemeListActivity so the user
 * can pick another. createMainView fills the label, onCreate wires the choice_theme row, and
 * onActivityResult shows the name returned under KEY_THEME_NAME.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.ThemeManager;

public class AppearanceActivity extends SettingBaseXmlFormActivity implements View.OnClickListener {
    private static final int REQUEST_THEME_LIST = 1;
    /**
     * Extra key read from the result Intent in onActivityResult to get the chosen theme name.
     */
    public static final String KEY_THEME_NAME = "themeName";

    private TextView mThemeNameView;

    @Override
    protected View createMainView() {
        View view = getLayoutInflater().inflate(R.layout.appearance, null);
        applySettingStyle(view);

        mThemeNameView = view.findViewById(R.id.theme_name);
        // An empty current theme id shows the default label; otherwise the current theme's name is
        // shown.
        if (TextUtils.isEmpty(ThemeManager.sCurrentThemeId)) {
            mThemeNameView.setText(R.string.default_choice);
        } else {
            mThemeNameView.setText(ThemeManager.theme.themeName);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, because the choice_theme view has to be attached by then
        // for findViewById to find it.
        findViewById(R.id.choice_theme).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choice_theme) {
            Intent intent = new Intent(this, ThemeListActivity.class);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.theme));
            startActivityForResult(intent, REQUEST_THEME_LIST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result with a non-empty name changes the label; a cancel or an empty
        // name keeps the old one.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String themeName = data.getStringExtra(KEY_THEME_NAME);
            if (!TextUtils.isEmpty(themeName)) {
                mThemeNameView.setText(themeName);
            }
        }
    }
}
