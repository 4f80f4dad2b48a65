/*
 * Shows one block of HTML-formatted help text: the number-rewriting help when the launching
 * intent's flag is set, otherwise the address-book help.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.R;

public class RewritingHelpActivity extends SettingsBaseActivity
{
    @Override
    protected View createMainView()
    {
        TextView textContent = new TextView(this);
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        // The flag defaults to false here, so an intent without it gets the address-book text,
        // while RewritingActivity defaults the same extra to true.
        boolean isNumberRewriting = getIntent().getBooleanExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, false);
        if (isNumberRewriting)
        {
            textContent.setText(Html.fromHtml(getString(R.string.number_rewriting_help_content)));
        }
        else
        {
            textContent.setText(Html.fromHtml(getString(R.string.address_book_help_content)));
        }

        return textContent;
    }

}
