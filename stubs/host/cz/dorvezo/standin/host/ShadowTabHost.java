package cz.dorvezo.standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host stand-in: replaces Robolectric's fake TabHost shadow so that the real TabHost builds real tabs. */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
