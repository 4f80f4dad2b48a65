package cz.dorvezo.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: the provisioning request of an account form; once released its answer is dropped. */
@Implements(className = "cz.dorvezo.module.settings.account.ui.AccountFormActivity$Downloader")
public class ShadowAccountFormActivityDownloader {
	boolean released;

	@Implementation
	protected void release() {
		released = true;
	}
}
