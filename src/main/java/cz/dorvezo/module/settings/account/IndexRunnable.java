package cz.dorvezo.module.settings.account;

import android.content.Intent;

/**
 * Listener for the activity results an activity passes on to its form elements.
 */
public interface IndexRunnable {
    void run(int resultCode, Intent data);
}
