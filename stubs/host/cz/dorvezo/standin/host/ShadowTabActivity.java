package cz.dorvezo.standin.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host stand-in: replaces Robolectric's fake TabActivity shadow so that the real TabActivity runs. */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
