/*
 * Lets the user type a number and see how the stored rules would rewrite it. The global rules run
 * first, then each enabled account's rules run on that output, and the first account that changes
 * the number decides the result and whether its dial-out override is shown. The calculation runs
 * in a global-layout listener, so it repeats on layout changes, and results appear only while the
 * soft keyboard seems closed. Three ViewTestLayout blocks hold the input, the result and the
 * overriding account.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.List;

public class RewritingTestActivity extends SettingsBaseActivity
{
    @Override
    protected View createMainView()
    {
        final LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);

        final ViewTestLayout viewTest = new ViewTestLayout(this, R.string.number_rewriting_test_number, R.string.number_rewriting_test_number_hint, R.string.number_rewriting_test_hint);
        viewTest.setEditEnable(true);
        mainView.addView(viewTest);
        final ViewTestLayout viewResult = new ViewTestLayout(this, R.string.number_rewriting_test_dial, R.string.number_rewriting_test_dial_hint, R.string.number_rewriting_test_result_hint);
        viewResult.setEditEnable(false);
        mainView.addView(viewResult);
        final ViewTestLayout viewOverrideAccount = new ViewTestLayout(this, R.string.number_rewriting_using_account, R.string.number_rewriting_overriding_your_selected_dial_out_account, R.string.number_rewriting_test_dial_hint);
        viewOverrideAccount.setEditEnable(false);
        viewOverrideAccount.setVisibility(View.GONE);
        mainView.addView(viewOverrideAccount);

        // Check whether the keyboard is visible
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect rect = new Rect();
                mainView.getWindowVisibleDisplayFrame(rect);
                // Root height minus visible frame height estimates the keyboard. For example, 1920
                // - 1100 = 820 px counts as open, so the output stays hidden; under 100 px counts
                // as closed and the result is computed.
                int heightDiff = mainView.getRootView().getHeight() - (rect.bottom - rect.top);

                // Both outputs are hidden first, so they stay hidden while typing, and the
                // override row reappears only if this pass finds an override.
                viewOverrideAccount.setVisibility(View.GONE);
                viewResult.setVisibility(View.GONE);
                if (heightDiff < 100)
                {
                    List<ListData> accounts = Util.getEnabledAccounts();
                    String enterText = viewTest.getText(), numberResultText = "";
                    if (!TextUtils.isEmpty(enterText))
                    {
                        // For global

                        InstanceEx.NumberRewriting.Result result = InstanceEx.NumberRewriting.rewriteNumber(null, enterText);
                        // A null account id selects the global rules, matching the null that
                        // RewritingActivity passes to getRewriterRules.
                        numberResultText = result.number;

                        // Accounts that leave the number unchanged are skipped. The first account
                        // that alters it supplies the final number and ends the loop, so later
                        // accounts are never tried.
                        for (ListData account : accounts)
                        {
                            result = InstanceEx.NumberRewriting.rewriteNumber(account.mId, numberResultText);
                            if (result.number.equals(numberResultText))
                            {
                                continue;
                            }

                            numberResultText = result.number;
                            if (result.overrideDialOutAccount)
                            {
                                viewOverrideAccount.setVisibility(View.VISIBLE);
                                viewOverrideAccount.setText(account.mTitle);
                            }

                            break;
                        }
                    }
                    // Empty input gives an empty result, which is still shown.
                    viewResult.setText(numberResultText);
                    viewResult.setVisibility(View.VISIBLE);
                }
            }
        });

        return mainView;
    }

    /**
     * A title row, then an edit field, then a hint line under it. The third resource is the hint
     * inside the field, and the second is the text of the line below it.
     */
    private class ViewTestLayout extends LinearLayout
    {
        private EditText mEditText = null;

        ViewTestLayout(Context context, int titleResource, int hintResource, int hintEditTextResource)
        {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            addView(createChildRow(getString(titleResource), false));

            mEditText = new EditText(context);
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            mEditText.setHint(hintEditTextResource);
            mEditText.setGravity(Gravity.CENTER);
            mEditText.setBackgroundResource(R.drawable.rounded_bg_default);
            addView(mEditText);

            TextView textHint = new TextView(context);
            textHint.setText(hintResource);
            textHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            textHint.setGravity(Gravity.CENTER);
            addView(textHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            setPadding(0, 10, 0, 20);
        }

        /**
         * Only the input block is editable; the result blocks are display only.
         */
        void setEditEnable(boolean enable)
        {
            mEditText.setEnabled(enable);
        }

        String getText()
        {
            return mEditText.getText().toString();
        }

        void setText(String text)
        {
            // Null becomes empty text.
            mEditText.setText(text == null ? "" : text);
        }
    }
}
