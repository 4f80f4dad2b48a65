/*
 * Lets the user either browse to a theme file on the device or type a URL, which is downloaded
 * behind a progress dialog that cannot be cancelled. Both paths end in returnTheme, which reports
 * RESULT_OK with the file path and finishes the activity. Each of the two option buttons hides the
 * options layout and shows either the URL input or the file explorer, and the ok button starts the
 * download. showFailure sets mDownloadFailed, and the completion callback returns the downloaded
 * file only while that flag is still false.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.module.settings.ui.components.FileExplorerView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.downloader.AsyncHttpDownloader;

import java.io.File;

/**
 * Picks a theme file on the device or downloads one from a URL, and returns its path in
 * ThemeListActivity.THEME_ADDED_PATH.
 */
public class ThemeRequestActivity extends SettingsBaseActivity implements View.OnClickListener {

    private View mOptions;
    private View mInput;
    private EditText mUrl;
    private FileExplorerView mFileExplorer;
    /**
     * Replaced by each download and dismissed either by the completion callback or by showFailure.
     */
    private AlertDialog mProgressDialog;
    /** Set by the downloader's error callbacks, which run on its worker thread. */
    private volatile boolean mDownloadFailed;

    @Override
    protected View createMainView() {
        View view = getLayoutInflater().inflate(R.layout.theme_request, null);
        mOptions = view.findViewById(R.id.options_layout);
        mInput = view.findViewById(R.id.input_layout);
        mUrl = (EditText) view.findViewById(R.id.input_text);
        mFileExplorer = (FileExplorerView) view.findViewById(R.id.file_explorer_layout);
        mFileExplorer.setTextColor(0xff000000);
        mFileExplorer.setTitle(R.string.browse);
        mFileExplorer.setOnFileSelectedListener(new FileExplorerView.OnFileSelectedListener() {
            @Override
            public void onFileSelected(File file) {
                // A picked file is returned as it is, with no copy or download.
                returnTheme(file);
            }
        });
        view.findViewById(R.id.enter_code_or_url).setOnClickListener(this);
        view.findViewById(R.id.browse).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        return view;
    }

    /** No scroll view around the content: the file explorer scrolls its own list. */
    @Override
    protected View decorateMainView(View contentView) {
        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enter_code_or_url) {
            mOptions.setVisibility(View.GONE);
            mInput.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.browse) {
            mOptions.setVisibility(View.GONE);
            mFileExplorer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.ok) {
            // Surrounding spaces are trimmed before the text is passed to the downloader.
            download(mUrl.getText().toString().trim());
        }
    }

    private void download(String url) {
        // Every download targets the same theme.zip path in the app's files directory.
        final File file = new File(getFilesDir(), "theme.zip");
        View progressView = getLayoutInflater().inflate(R.layout.theme_download, null);
        final ProgressBar progress = (ProgressBar) progressView.findViewById(R.id.percent);
        // Because it is not cancelable, the back key cannot close it, so it stays up until
        // completion or a failure dismisses it.
        mProgressDialog = new AlertDialog.Builder(this).setView(progressView).setCancelable(false).show();
        // Reset before execute, so a failure in an earlier download cannot block the completion of
        // this one.
        mDownloadFailed = false;
        new AsyncHttpDownloader(url, file)
                .setOnDownloadProgressListener(new AsyncHttpDownloader.OnDownloadProgressUpdateListener() {
                    @Override
                    public void onProgressUpdate(int percent) {
                        progress.setProgress(percent);
                    }
                })
                .setOnErrorNoSpaceListener(new AsyncHttpDownloader.OnErrorListener() {
                    @Override
                    public void onErrorNoSpace(int missingBytesSize) {
                        // The count of missing bytes is not used, and the generic failure message
                        // is shown.
                        showFailure(R.string.download_failure_message);
                    }

                    @Override
                    public void onErrorCorrupt() {
                        showFailure(R.string.download_corrupt);
                    }
                })
                // Also called after a broken download, which showFailure has already reported.
                .setOnDownloadCompleteListener(new AsyncHttpDownloader.OnDownloadCompleteListener() {
                    @Override
                    public void onCompleted() {
                        // Skips a download that already reported an error, so a broken file is
                        // never returned.
                        if (!mDownloadFailed) {
                            mProgressDialog.dismiss();
                            returnTheme(file);
                        }
                    }
                })
                .execute();
    }

    /**
     * message is a string resource id, shown in an error dialog titled download_failed.
     */
    private void showFailure(final int message) {
        // Set on the calling thread before the dialog work is posted, so the completion check sees
        // it at once.
        mDownloadFailed = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity stays open with the URL input still shown, so the user can press ok
                // again and a new dialog is created.
                mProgressDialog.dismiss();
                new AlertDialog.Builder(ThemeRequestActivity.this).setTitle(R.string.download_failed)
                        .setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    private void returnTheme(File file) {
        // Both the picked file and the downloaded file leave through this extra, as a path string.
        setResult(RESULT_OK, new Intent().putExtra(ThemeListActivity.THEME_ADDED_PATH, file.getPath()));
        finish();
    }
}
