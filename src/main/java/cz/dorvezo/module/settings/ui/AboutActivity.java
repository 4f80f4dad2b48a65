/*
 * About screen whose layout comes from Settings.accountManagement, with an options menu that opens
 * a credits dialog showing the legal text. On API 12 and above, tapping the logo five times fades
 * in a web view, auto-scrolls it to the end and fades it out. mEggTask drives this by rescheduling
 * itself on AndroidUtil.handler.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;

public class AboutActivity extends SoftphoneActivity {
    private Runnable mEggTask;
    private ScrollableWebView mEggView;
    private ScrollableWebView mLegalInfo;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.accountManagement.createAboutScreen(this);

        if (Build.VERSION.SDK_INT > 11) {
            setupEgg();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any selected item opens the credits dialog.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        showCreditDialog();
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(11)
    private void setupEgg() {
        // Catching NoSuchFieldError lets a build without that view leave mEggView null, so the
        // animation is never set up.
        try {
            mEggView = (ScrollableWebView) findViewById(R.id.about_egg);
        } catch (NoSuchFieldError g) {
        }
        if (mEggView != null) {
            View aboutLogo = findViewById(R.id.about_logo);
            if (aboutLogo != null) {
                aboutLogo.setOnClickListener(new View.OnClickListener() {
                    private int mClicks = 0;

                    @Override
                    public void onClick(View v) {
                        // Every fifth tap resets the counter, starts the view transparent at the
                        // top and runs the first tick 50 ms later.
                        if (++mClicks >= 5) {
                            mClicks = 0;
                            mEggView.setAlpha(0.0f);
                            AndroidUtil.handler.postDelayed(mEggTask, 50);
                            mEggView.setVisibility(View.VISIBLE);
                            mEggView.scrollTo(0, 0);
                            mEggView.loadUrl("file:///android_res/raw/egg.html");
                        }
                    }
                });
                mEggView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A touch jumps to the bottom, which ends the scroll phase on the
                                // next tick and starts the fade-out; returning true consumes every
                                // touch.
                                mEggView.scrollTo(0, mEggView.getVScrollSize());
                        }
                        return true;
                    }
                });
                // mUpDown 0 fades in, 1 scrolls and 2 fades out. mAlphaSteps counts 11 down to 1
                // and back up to 11, so it is ready for the next run.
                mEggTask = new Runnable() {
                    private int mUpDown = 0;
                    private int mAlphaSteps = 11;
                    private long mStartTime;

                    public void run() {
                        if (mEggView.getVisibility() == View.GONE) {
                            mUpDown = 0;
                            return;
                        }
                        // Rescheduled before the work runs, every 50 ms while fading and every 15
                        // ms while scrolling; the loop stops only on the tick that finds the view
                        // GONE.
                        AndroidUtil.handler.postDelayed(this, mUpDown == 1 ? 15 : 50);
                        switch (mUpDown) {
                            case 0:
                                // Steps 10 down to 1 give alpha 0.09, 0.1 and so on up to 0.9 over
                                // ten ticks. At step 1 the scroll clock starts and control falls
                                // through, so scrolling begins on the same tick.
                                mEggView.setAlpha(0.9f / --mAlphaSteps);
                                if (mAlphaSteps == 1) {
                                    mStartTime = System.currentTimeMillis();
                                    mUpDown = 1;
                                } else {
                                    break;
                                }
                                // fade-in finished, start scrolling right away
                            case 1:
                                if (mEggView.getVScrollOffset() < mEggView.getVScrollSize() - mEggView.getHeight()) {
                                    // Moves one pixel per 15 ms of elapsed time, whatever number
                                    // of ticks has run.
                                    mEggView.scrollTo(0, (int) ((System.currentTimeMillis() - mStartTime) / 15));
                                    break;
                                }
                                mUpDown = 2;
                            case 2:
                                // Uses the step, then increments it: alpha goes from 0.9 down to
                                // 0.09 as steps run 1 to 10, and reaching 11 hides the view.
                                mEggView.setAlpha(0.9f / mAlphaSteps++);
                                if (mAlphaSteps == 11) {
                                    mEggView.setVisibility(View.GONE);
                                }
                                break;
                        }
                    }
                };
            }
        }
    }

    protected void showCreditDialog() {
        View creditView = getLayoutInflater().inflate(R.layout.credit_dialog, null);
        mLegalInfo = (ScrollableWebView) creditView.findViewById(R.id.legal_information);
        mLegalInfo.loadUrl("file:///android_asset/defaults/legal.html");
        mLegalInfo.getSettings().setDefaultFontSize(TEXT_SMALL_SIZE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(creditView);

        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        // Called after show() so it acts on the dialog as displayed.
        TextUtil.updateTextSizeButton(dialog);
    }

}
