/*
 * AppContext subclass that, after the base native initialization, replaces the default SIP user
 * agent with one built from the application version and build number.
 */
package cz.dorvezo.appcontext;

import cz.dorvezo.ali.AndroidUtil;

public class FleaAppContext extends AppContext
{
    protected FleaAppContext(long appContext)
    {
        super(appContext);
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        sipUserAgent.overrideDefault(String.format("Flea/%s (build %d)", 
                AndroidUtil.getApplicationVersion(), AndroidUtil.getApplicationBuild()));
    }

}
