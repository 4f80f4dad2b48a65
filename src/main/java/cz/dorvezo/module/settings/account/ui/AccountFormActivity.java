package cz.dorvezo.module.settings.account.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.PointerHolder;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

/**
 * Settings form for one account. It edits mAccountXml and writes to the stored account only in
 * doSaveAccount. As a subactivity it returns the edited XML to its parent instead of saving.
 */
public class AccountFormActivity extends PlistSettingsActivity
{
	public static final String EDITACCOUNT = "editaccount";
	public static final String NEWACCOUNT = "newaccount";

	protected XMLTree mAccountXml;
	protected String mAccountId;
	protected String mPlistTag = null;
	protected boolean mSubactivity;
	protected String mDialogError;
	protected String mLastValidationError;
	protected String mLastValidationTitle;

	private static final int DIALOG_EXT_PROV_URL_START = 10;
	private static final int DIALOG_EXT_PROV_URL_RESULT = 11;
	protected static final String COUPONVIEWCONTROLLER = "CouponViewController";
	protected static final String DTMFVIEWCONTROLLER = "DtmfViewController";
	protected static final String SRTPVIEWCONTROLLER = "SrtpViewController";
	protected static final String CODECVIEWCONTROLLER = "CodecViewController";
	protected static final String VIDEOCODECVIEWCONTROLLER = "VideoCodecViewController";
	protected static final String NUMBERREWRITTER = "numberRewriter";
	protected static final String TEMP_INCOMINGMODE = "temp_incomingMode";
	protected String mLastExtProvUrlError;
	protected static final int REQUEST_CODE_REWRITING = 2;
	protected static final String INTENT_EXTRA_DTMF_MODE = "INTENT_EXTRA_DTMF_MODE";
	protected Downloader mDownloader;

	/**
	 * Every child pane gets a copy of the whole account as a string. Request code 1 makes
	 * onActivityResult replace mAccountXml with the child's returned copy.
	 */
	@Override
	protected void addPSChildPaneSpecifierOnClickListener(View target, final String clazz, final String file, final String title)
	{
		target.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Class<?> activityClass = Settings.formActivity;

				if (clazz != null)
				{
					if (clazz.equals(CODECVIEWCONTROLLER))
						activityClass = AudioCodecPriorityListFormActivity.class;
					else if (clazz.equals(VIDEOCODECVIEWCONTROLLER))
						activityClass = VideoCodecPriorityListFormActivity.class;
					else if (clazz.equals(DTMFVIEWCONTROLLER))
						activityClass = PriorityListFormActivity.class;
					else if (clazz.equals(SRTPVIEWCONTROLLER))
						activityClass = AccountFormActivitySecure.class;
				}

				Intent intent = new Intent();
				intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
				intent.putExtra("INTENT_EXTRA_SUBACTIVITY", true);
				intent.putExtra("INTENT_EXTRA_ACCOUNT_DATA", mAccountXml.toString()); // marshalling
				intent.setClass(AccountFormActivity.this, activityClass);
				intent.putExtra("INTENT_EXTRA_TITLE", title);
				startActivityForResult(intent, REQUEST_CODE_SUBACTIVITY);
			}

		});
	}

	@Override
	protected void addPSCustomChildPaneSpecifierOnClickListener(View target, final String subtype)
	{
		if (subtype != null && subtype.equals(NUMBERREWRITTER))
		{
			target.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(AccountFormActivity.this, RewritingActivity.class);

					XMLTree rewritingXml = mAccountXml.getChild("rewriting");
					// An account without a rewriting child sends an empty one, so the rewriting
					// screen always gets a tree to edit.
					intent.putExtra("INTENT_EXTRA_REWRITING_DATA", rewritingXml == null ? Account.createEmptyChild("rewriting") : rewritingXml.toString());  // marshalling
					intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
					intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting));
					startActivityForResult(intent, REQUEST_CODE_REWRITING);
				}

			});
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (data != null)
			{
				Bundle extras = data.getExtras();
				switch(requestCode)
				{
				case REQUEST_CODE_SUBACTIVITY:
					String childAccount = extras.getString("INTENT_EXTRA_ACCOUNT_DATA"); // marshalling
					if (childAccount != null)
						mAccountXml = XMLTree.parse(childAccount);
					break;

				case REQUEST_CODE_REWRITING:
					String childRewriting = extras.getString("INTENT_EXTRA_REWRITING_DATA"); //marshalling
					// Only the rewriting child is swapped; the rest of the account keeps any edits
					// made in this form.
					mAccountXml.addOrReplaceChild(XMLTree.parse(childRewriting));
					break;
				}
			}
		}
	}

	/**
	 * Form values are written into mAccountXml first, so both the returned copy and the save see
	 * them. If processAndSave fails, the form stays open.
	 */
	@Override
	protected void saveAndClose()
	{
		saveFormValues();

		if (mSubactivity)
		{
			Intent i = new Intent();
			String accountString = mAccountXml.toString();
			i.putExtra("INTENT_EXTRA_ACCOUNT_DATA", accountString);  // marshalling
			setResult(RESULT_OK, i);
			finish();
		}
		else
		{
			if (!processAndSave()){
				return;
			}
		}
		finish();
	}

	@Override
	protected void closeWithoutSaving()
	{
		// if we are discarding the form for a new account, then make sure the account can be reCreated again
		if (!mSubactivity &&
			mAccountId == null &&
			Settings.reCreateDeletedAccount)
		{
			MainTabActivity.showNewAccountDialogInOnResume = true;
		}
		finish();
	}

	protected String getAccountId()
	{
		return getIntent().getExtras().getString("INTENT_EXTRA_ID");
	}

	/*
	 * In this override we are loading form and then adding to it the
	 * values from the mAccountXML
	 */
	@Override
	protected FormElement loadForm()
	{
		FormElement element = null;
		mOkCancel = false;

		final Bundle extras = getIntent().getExtras();
		mPlistTag = extras.getString("INTENT_EXTRA_PLIST_TAG");
		mAccountId = getAccountId();
		String templateString = extras.getString("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA");
		mSubactivity = extras.getBoolean("INTENT_EXTRA_SUBACTIVITY", false);
		String accountString;
		boolean specificTemplate = false;

		if (mSubactivity)
		{
			accountString = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
			mAccountXml = XMLTree.parse(accountString);

			XMLTree plist = new URL("asset:plists/" + extras.getString("INTENT_EXTRA_PLIST_ASSETS")).asXML();
			if (plist != null)
				element = Tree2FormElement.convertPlist(plist);
		}
		else
		{
			if (mAccountId != null)
				mAccountXml = InstanceEx.Registration.findAccountById(mAccountId).clone();

			if (templateString != null)
				mAccountTemplate = SoftphoneApplication.sAppContext.templateFromString(templateString);

			if (mAccountTemplate == null && mAccountId != null)
			{
				mAccountTemplate = SoftphoneApplication.sAppContext.getAccountSpecificTemplate(mAccountXml);
				if (mAccountTemplate != null)
				{
					specificTemplate = true;
				}
			}
			if (mAccountTemplate == null)
				mAccountTemplate = SoftphoneApplication.sAppContext.getDefaultAccountTemplate();

			if (mAccountId == null)
			{
				mAccountXml = SoftphoneApplication.sAppContext.newAccountDefault();
				if (templateString != null) {
					mAccountXml.addOrReplaceChild("template", mAccountTemplate.base64EncodedTemplateSource());
				}
			}
			mAccountXml = SoftphoneApplication.sAppContext.transformAccountBeforeEdit(mAccountXml);
			// The template is applied only to new accounts or ones marked import="1", after
			// transformAccountBeforeEdit has run.
			if (mAccountId == null || mAccountXml.hasAttributeWithValue("import", "1"))
				mAccountTemplate.applyTemplate(mAccountXml);
			XMLTree plist = mAccountTemplate.getPlistWithTag(mPlistTag);

			// If we have not found an account specific plist we used the default one
			// We are doing that only in case we are using specific template
			// else we have already used the default template
			if (plist == null && specificTemplate)
			{
				plist = SoftphoneApplication.sAppContext.getDefaultAccountTemplate().getPlistWithTag(mPlistTag);
			}
			if (plist != null)
				element = Tree2FormElement.convertPlist(plist);
		}
		return element;
	}

	/**
	 * Provisioning result. On success the provisioned account replaces the form's copy, the fields
	 * reload, and the form closes only if validation and save pass. On error, the message is kept
	 * for dialog 11.
	 */
	protected void extProvRequestCallback(String error, XMLTree account)
	{
		setProgressVisibility(false);
		if (error == null)
		{
			mAccountXml = account.clone();

			reloadValues();
			if (validateAndSaveAfterProvisioning())
				finish();
		}
		else
		{
			mLastExtProvUrlError = error;
			showDialog(DIALOG_EXT_PROV_URL_RESULT);
		}
	}


	/**
	 * Called before the validation even begins.
	 * The default returns true and is responsible for cleaning up the account.
	 */
	protected boolean preSaveAccount()
	{
		mAccountTemplate.canonizeValues(mAccountXml);
		return true;
	}

	/**
	 * Attempts to do the provisioning.
	 * @return true if no provisioning URL is set, false if a provisioning request was started or could not be started.
	 */
	protected boolean doProvisioning()
	{
		boolean result = false;

		String provUrl = null;
		// newExtProvUrl applies only to accounts not yet saved. An empty URL counts as no
		// provisioning.
		if (mAccountId == null)
			provUrl = mAccountXml.getChildValue("newExtProvUrl");

		if (provUrl == null)
			provUrl = mAccountXml.getChildValue("extProvUrl");

		if (provUrl != null && provUrl.length() > 0)
		{
			provUrl = AppContext.replaceUrlParameters(provUrl, mAccountXml);
			if (extProvRequest(provUrl, mAccountXml))
				setProgressVisibility(true);
			else
				showDialog(DIALOG_EXT_PROV_URL_START);
		}
		else
			result = true;

		return result;
	}

	/**
	 * Validates account using the registered template.
	 * Shows alert and returns false on the first validation error found.
	 */
	protected boolean doValidateAccount()
	{
		boolean valid = true;
		String error = mAccountTemplate.validate(mAccountXml);
		if (error != null)
		{
			mLastValidationTitle = getResources().getString(R.string.validation_error);
			// Spaces in the template's error key become underscores before lookup, e.g. "invalid
			// host" -> "resources:invalid_host".
			mLastValidationError = Translator.translate("resources:" + error.replace(' ', '_'));
			showDialog(DIALOG_VALIDATION);
			valid = false;
		}
		return valid;
	}

	/** Saves the account as a new one, or re-saves over the old one if id exists */
	protected void doSaveAccount()
	{
		// mAccountId takes the id returned by the save, so later saves from this form target the
		// same account.
		mAccountId = Util.saveAccount(mAccountXml);
	}

	/**
	 * Called every time the save button is pressed.
	 * Calls preSaveAccount, doProvisioning and then validateAndSaveAfterProvisioning.
	 */
	protected boolean processAndSave()
	{
		// && binds tighter than ?:, so validation and saving run only when both preSaveAccount and
		// doProvisioning return true.
		return preSaveAccount() && doProvisioning() ?
			validateAndSaveAfterProvisioning() :
			false;
	}

	/**
	 * Does the actual save operation after provisioning.
	 * Returns false on a validation error, true otherwise.
	 */
	protected boolean validateAndSaveAfterProvisioning()
	{
		boolean result;
		if (!doValidateAccount())
			result = false;
		else
		{
			mAccountXml = SoftphoneApplication.sAppContext.transformAccountAfterEdit(mAccountXml);
			// Dropping "import" keeps the template from being re-applied the next time the account
			// is edited.
			mAccountXml.removeAttribute("import");
			doSaveAccount();
			result = true;
		}
		return result;
	}

	/*
	 * Override these functions to get dialogs working
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: DIALOG_DELETE deletes the account, DIALOG_VALIDATION shows the last
		// validation error, DIALOG_SDES_TRANSPORT_WARNING and DIALOG_SDES_TRANSPORT_ERROR are the
		// SDES warnings from AccountFormActivitySecure, 10 and 11 are provisioning failures.
		Dialog alertDialog;

		switch(id) {
		case DIALOG_VALIDATION: // validation error

			alertDialog = Util.createAlertDialog(this,
				mLastValidationTitle,
				mLastValidationError,
				null,
				null,
				R.string.ok, 
				null);
			break;

		case DIALOG_DELETE: // delete account
			alertDialog = Util.createAlertDialog(this,
				R.string.delete_account_short,
				R.string.delete_account,
				R.string.cancel,
				null,
				R.string.ok,
				// OK button listener
				new DialogInterface.OnClickListener()
				{	
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{	
						deleteAccount();
						finish();
					}
				});
			break;


		case DIALOG_EXT_PROV_URL_START:
			alertDialog = Util.createAlertDialog(this,
				R.string.error,
				R.string.network_communication_error,
				null,
				null,
				R.string.ok,
				null);
			break;

		case DIALOG_EXT_PROV_URL_RESULT:
			alertDialog = Util.createAlertDialog(this,
				R.string.error,
				mLastExtProvUrlError,
				null,
				null,
				R.string.ok,
				null);
			break;

		case DIALOG_PROVISIONING_START:
			alertDialog = Util.createAlertDialog(this,
				R.string.error,
				R.string.network_communication_error,
				null,
				null,
				R.string.ok,
				null);
			break;

		case DIALOG_PROVISIONING_RESULT:
			alertDialog = Util.createAlertDialog(this,
				R.string.error,
				mDialogError,
				null,
				null,
				R.string.ok,
				null);
			break;

		case DIALOG_SDES_TRANSPORT_WARNING: // SDES security warning
			alertDialog = Util.createAlertDialog(this,
				R.string.security_warning,
				R.string.sdes_warning,
				null,
				null,
				R.string.ok,
				null);
			break;

		case DIALOG_SDES_TRANSPORT_ERROR: // SDES security error
			alertDialog = Util.createAlertDialog(this,
				R.string.security_error,
				R.string.sdes_error,
				null,
				null,
				getString(R.string.ok),
				null);
			break;

		default:
			alertDialog = super.onCreateDialog(id);
		}
		return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result;
		Bundle extras = getIntent().getExtras();
		// don't show delete for a new account
		if (mAccountId != null && extras != null && !mSubactivity)
		{
			int menuResId = R.menu.account_menu;
			if (Settings.accountManagement.getMaxAccountCount() != 1)
				menuResId = mAccountXml.hasAttributeWithValue("disabled", "1")? R.menu.account_menu_disabled : R.menu.account_menu_enabled;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuResId, menu);
			result = true;
		}
		else
			result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem deleteMenuItem = menu.findItem(R.id.menu_account_delete);
		if (deleteMenuItem != null) {
			if (mAccountXml.hasAttributeWithValue("type", "gsm")) {
				// hide delete button for GSM account
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int res = item.getItemId();
		if (res == R.id.menu_account_delete)
			showDialog(DIALOG_DELETE);
		else if (res == R.id.menu_account_enable)
		{
			mAccountXml.setAttribute("disabled", "0");
			// Enabling or disabling goes through the full save path, so provisioning and
			// validation can keep the form open.
			if (processAndSave())
				finish();
		}
		else if (res == R.id.menu_account_disable)
		{
			mAccountXml.setAttribute("disabled", "1");
			if (processAndSave())
				finish();
		}
		else result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onBackPressed()
	{
		// we check if the username is empty, only if we are not editing an existing account
		if (!Settings.ignoreBackKeyInForm &&
			mAccountId == null &&
			isUsernameEmpty())
		{
			//as we are leaving the account form with no changes, make sure we can re-create it.
			if (Settings.reCreateDeletedAccount)
			{
				MainTabActivity.showNewAccountDialogInOnResume = true;
			}

			finish();
		}
		else
			saveAndClose();
	}

	/**
	 * The first form field tagged "username" decides. A form without one returns false.
	 */
	protected boolean isUsernameEmpty()
	{
		boolean found = false;
		for (ElementRecord rec: mElements)
		{
			//here we are iterating all the form elements, and only want to examine the value fields, as the element have few different kinds of fields, e.g. labels and sublevel.
			if (rec.mValueElement == null){
				continue;
			}

			String tag = rec.mValueElement.getXmlTag();
			if (tag != null && tag.equals("username"))
			{
				String username = rec.mValueElement.getValueAsString();
				if (Settings.accountManagement.isUsernameEmpty(username))
				{
					found = true;
				}
				break;
			}
		}
		return found;
	}

	public boolean isWebCallbackPossible()
	{
		return Instance.Registration.isWebCallbackPossible(mAccountXml);
	}

	protected void deleteAccount()
	{
		Util.deleteAccount(mAccountId);
	}

	@Override
	protected void saveFormValue(String key, String value)
	{
		// The synthetic incoming-mode value is expanded into the account's incoming-call fields
		// and also stored under its own key.
		if (key.equals(TEMP_INCOMINGMODE))
			setupIncomingCallsFromSingleValue(value, mAccountXml);
		mAccountXml.addOrReplaceChild(key, value);
	}

	@Override
	protected String loadFormValue(String key)
	{
		// TEMP_INCOMINGMODE has no stored source; it is computed from the account's incoming-call
		// fields.
		return key.equals(TEMP_INCOMINGMODE)? getIncomingCallsSingleValue(mAccountXml) : mAccountXml.getChildValue(key);
	}


	@Override
	public void finish()
	{
		// After any close, a missing or deleted default account is replaced by the first enabled
		// account. With no enabled accounts the default stays as it is.
		super.finish();
		String defaultAccount = InstanceEx.Registration.getDefaultAccountId();
		if (TextUtils.isEmpty(defaultAccount)
			|| InstanceEx.Registration.findAccountById(defaultAccount) == null)
		{
			// the default account doesn't exist any more, set new default account if at least one account exists
			final int[] enabledAccounts = InstanceEx.Registration.getEnabledAccounts();
			if (enabledAccounts.length > 0)
			{
				String accountId = InstanceEx.Registration.getAccountId(enabledAccounts[0]);
				InstanceEx.Registration.setDefaultAccountId(accountId);
			}
		}
		// Runs on every close, whether or not the default changed.
		InstanceEx.Registration.updateAll(false); // reflect possible change of default account in status bar
	}

	protected static class Downloader extends PointerHolder
	{
		@Override
		native public void release();
	}


	// Native conversion between the single incoming-mode form value and the account fields
	public native static String getIncomingCallsSingleValue(XMLTree account);

	public native static void setupIncomingCallsFromSingleValue(String temp_incomingMode,XMLTree account);


    /**
     * A true result makes doProvisioning show the progress indicator; false shows the network
     * error dialog.
     */
    protected native boolean extProvRequest(String url, XMLTree account);

}
