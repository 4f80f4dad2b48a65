package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

/**
 * Decides whether the EULA must be shown and which activity shows it.
 */
public interface EulaManagement
{
    /**
     * True while the user still has to agree to the EULA.
     */
    boolean showEula();

    /**
     * The intent of the activity showing the EULA, or null when none is to be shown.
     */
    Intent getEulaActivityIntent(Context context);
}
