/*
 * Preferences form that uses PreferencesFormActivity unchanged and only adds the
 * LOGGING_PREFERENCES name constant.
 */
package cz.dorvezo.module.settings.preferences.ui;

/**
 * 詳細設定の別ページ設定内容の画面を表すクラス<br>
 */
public class LoggingSettingsFormActivity extends PreferencesFormActivity {
    public final static String LOGGING_PREFERENCES = "LOGGING_PREFERENCES";
}
