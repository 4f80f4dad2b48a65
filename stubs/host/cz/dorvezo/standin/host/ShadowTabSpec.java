package cz.dorvezo.standin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host stand-in: replaces Robolectric's fake TabSpec shadow so that real indicators and contents are used. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
