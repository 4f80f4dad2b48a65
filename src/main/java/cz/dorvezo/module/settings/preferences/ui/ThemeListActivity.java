/*
 * Shows the built-in default look and each installed theme as tappable rows, lets the user pick,
 * delete or add a theme, and returns the chosen theme's name to the caller. loadThemeList puts the
 * default row at child 0 and theme i at child i+1. Picking or deleting goes through
 * setCurrentTheme, which calls the parent's version, sets RESULT_OK with "themeName" and finishes.
 * The title's add button opens ThemeRequestActivity. A returned path is confirmed in a dialog and
 * then passed to ThemeManager.addTheme.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.content.URL;
import cz.dorvezo.module.settings.ui.SettingBaseXmlFormActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * Helper activity to present list of available / installed themes.
 */
public class ThemeListActivity extends SettingBaseXmlFormActivity //
        implements AdapterView.OnItemClickListener {

    /**
     * Id of the context menu item. The row position travels in the item's intent extra "data".
     */
    private static final int MENU_DELETE = 0;

    /**
     * Ids handled in onCreateDialog: confirmation before adding a returned theme, and the notice
     * shown when adding fails.
     */
    private static final int DIALOG_CONFIRM_APPLY_THEME = 1;
    private static final int DIALOG_APPLY_THEME_FAIL = 2;
    /**
     * Result extra key that onActivityResult reads for the path of a theme to add. It is public,
     * so other classes can use the same key.
     */
    public static final String THEME_ADDED_PATH = "ThemeAddedPath";

    private LinearLayout mThemeList;
    /**
     * Id of the dialog currently shown, or -1. onCreateDialog and onDestroy dismiss it, and its
     * dismiss listener resets it.
     */
    private int mDialogId = -1;

    /**
     * Path held between onActivityResult and the confirm dialog's OK handler.
     */
    private String mThemeAddedPath;

    @Override
    protected View createMainView() {
        View view = getLayoutInflater().inflate(R.layout.theme_list, null);
        applySettingStyle(view);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mThemeList must be found before loadThemeList adds rows to it.
        mThemeList = (LinearLayout) findViewById(R.id.theme_list);
        loadThemeList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result with a non-empty path asks for confirmation. The request code is not
        // checked.
        if (resultCode == RESULT_OK && data != null) {
            this.mThemeAddedPath = data.getStringExtra(THEME_ADDED_PATH);
            if (!TextUtils.isEmpty(this.mThemeAddedPath)) {
                showDialog(DIALOG_CONFIRM_APPLY_THEME);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A dialog still recorded as shown is dismissed before the new one is built.
        if (mDialogId != -1) {
            dismissDialog(mDialogId);
        }
        mDialogId = id;
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_APPLY_THEME:
            dialog = Util.createAlertDialog( //
                    ThemeListActivity.this, //
                    null,
                    R.string.apply_new_theme, //
                    R.string.cancel, null, //
                    R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // A null or empty id from addTheme shows the failure dialog. Otherwise
                            // the new theme is applied and the activity finishes.
                            String themeId = ThemeManager.addTheme(mThemeAddedPath);
                            if (TextUtils.isEmpty(themeId)) {
                                showDialog(DIALOG_APPLY_THEME_FAIL);
                            } else {
                                setCurrentTheme(themeId);
                            }
                        }

                    });
            break;
        case DIALOG_APPLY_THEME_FAIL:
            dialog = Util.createAlertDialog( //
                    ThemeListActivity.this, //
                    null, R.string.will_not_apply_theme, //
                    null, null, //
                    R.string.ok, null);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        if (dialog != null) {
            // Clearing mDialogId on dismiss keeps onCreateDialog and onDestroy from dismissing a
            // dialog that is no longer shown.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    mDialogId = -1;
                }
            });
        }
        return dialog;
    }

    /* OnItemClickListener delegate */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item passes a null id, which getView also uses for the default look.
        Theme theme = (Theme) parent.getItemAtPosition(position);
        if (theme == null) {
            setCurrentTheme(null);
        } else
            setCurrentTheme(theme.themeId);
    }

    @Override
    protected void setCurrentTheme(String themeId) {
        super.setCurrentTheme(themeId);
        final Intent resultData = new Intent();
        // The name is read from ThemeManager.theme after the parent call, not derived from the id
        // passed in.
        resultData.putExtra("themeName", ThemeManager.theme.themeName);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still shown is dismissed before the activity is torn down.
        if (mDialogId != -1) {
            dismissDialog(mDialogId);
        }
        super.onDestroy();
    }

    @Override
    protected View createTitleView() {
        View view = null;
        // The title bar and its add button exist only when the caller passed a non-empty title.
        // Otherwise null is returned.
        String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
        if (!TextUtils.isEmpty(title)) {
            Button addButton = new Button(this);
            Util.processAddButton(addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent;
                    intent = new Intent(ThemeListActivity.this, ThemeRequestActivity.class);
                    intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.theme_request));
                    // The result arrives in onActivityResult, which does not check request code 1.
                    startActivityForResult(intent, 1);
                }
            });
            view = mControlFactory.createPageTitleView(title, addButton);
        }
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.add(0, MENU_DELETE, 0, R.string.delete) //
                .setIntent(new Intent() //
                        .putExtra("data", ((Integer) view.getTag(R.key.row_data)).intValue()));
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == MENU_DELETE) {
            int index = item.getIntent().getIntExtra("data", 0);
            // Views are offset by one because the default row is child 0. For example, theme 2 is
            // child 3.
            mThemeList.removeViewAt(index + 1);

            // The id is looked up with the same index before the theme is removed.
            String themeId = ThemeManager.getThemeId(index);
            ThemeManager.removeTheme(themeId);

            // After deletion the default look is applied and, through setCurrentTheme, the
            // activity finishes.
            setCurrentTheme(null);
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void loadThemeList() {
        // The default row, position -1, is inserted first at child 0.
        mThemeList.addView(getView(-1), 0);
        if (ThemeManager.getThemeCount() > 0) {
            int count = ThemeManager.getThemeCount();
            for (int i = 0; i < count; i++) {
                // Each theme row is appended after the default row, so theme i ends up at child
                // i+1.
                mThemeList.addView(getView(i), mThemeList.getChildCount());
            }
        }
    }

    private View getView(int position) {
        ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(R.layout.theme_list_item, null);
        TextUtil.applyTextSize(itemView, TEXT_MEDIUM_SIZE);

        itemView.setBackgroundResource(getItemBackground(position));

        // thumb image
        int targetWidth = Util.getScreenWidth() / 5;
        String themeId = null;
        String themeName;
        String themeDesc;
        final URL url;
        // -1 marks the default row. Its values come from getThemeValues(null), and it is checked
        // when no theme id is current.
        if (position == -1) {
            themeName = "Default";
            themeDesc = "The default " + AndroidUtil.getApplicationName() + " look";
            Theme theme = ThemeManager.getThemeValues(null);
            url = theme.background.bitmap.getURL();
            if (TextUtils.isEmpty(ThemeManager.sCurrentThemeId)) {
                itemView.findViewById(R.id.selectedIcon).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.selectedIcon).setVisibility(View.INVISIBLE);
            }
        } else {
            themeId = ThemeManager.getThemeId(position);
            Theme theme = ThemeManager.getThemeValues(themeId);
            themeName = theme.themeName;
            themeDesc = theme.themeDescription;
            url = theme.background.bitmap.getURL();
            // The check mark is visible only on the row whose id equals
            // ThemeManager.sCurrentThemeId.
            if (themeId.equals(ThemeManager.sCurrentThemeId)) {
                itemView.findViewById(R.id.selectedIcon).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.selectedIcon).setVisibility(View.INVISIBLE);
            }
        }
        final Bitmap bitmap = Util.loadAndScaleImage(url, targetWidth, true);
        ImageView img = (ImageView) itemView.findViewById(R.id.thumbImage);
        // The image view is sized to the scaled bitmap's own dimensions.
        img.getLayoutParams().width = (bitmap.getWidth());
        img.getLayoutParams().height = (bitmap.getHeight());
        img.setImageDrawable(new RoundedBitmapDrawable(bitmap, 5.0f));

        ((TextView) itemView.findViewById(R.id.name)).setText(themeName);
        ((TextView) itemView.findViewById(R.id.description)).setText(themeDesc);

        // Captured for the click listener. It is null on the default row, so tapping that row
        // selects the default look.
        final String selectedThemeId = themeId;
        itemView.setOnClickListener( //
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setCurrentTheme(selectedThemeId);
                    }
                });

        // Only theme rows get a position tag and a context menu, so the default row offers no
        // delete.
        if (position != -1) {
            itemView.setTag(R.key.row_data, Integer.valueOf(position));
            itemView.setOnCreateContextMenuListener(this);
        }
        return itemView;
    }

    /**
     * Chooses the corner rounding from position and theme count. With one theme, every row,
     * including the default row, is fully rounded. With three themes, positions 0, 1 and 2 get
     * top, none and bottom, and the default row (-1) gets none. With zero themes, -1 equals
     * count-1, so the default row gets the bottom rounding.
     */
    private int getItemBackground(int position) {
        int count = ThemeManager.getThemeCount();
        return count == 1 ?
                R.drawable.rounded_bg : //
                (position == 0 ?
                        R.drawable.top_rounded_bg : //
                        position == count - 1 ?
                                R.drawable.bottom_rounded_bg : //
                                R.drawable.no_rounded_bg);
    }

}
