/*
 * Chooses which account the app signs in as, or skips the choice when a current address is already
 * saved. With no current address, it lists each Google account on the device, then any previously
 * signed-in addresses not already listed, and also accepts a typed address. Every choice goes
 * through beginOauthFlow. An address with a stored token goes straight to the email list;
 * otherwise the login web view starts and onActivityResult handles its reply. switchToNewUser
 * records the chosen address, reads its token and reinitializes Locator, and AddAccountActivity
 * reuses it.
 */
package com.zalroria.boomerang;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

import java.util.ArrayList;

public class AccountSelectorActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		App.getTracker().sendView("Sign in/Account selector");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_selector);
		// A saved current address means a user is already signed in, so the selector UI is never
		// built and control goes to the else branch.
		String currentAddress = Preferences.getCurrentAddress();
		if (currentAddress == null) {
			// initialize cookie syncing if we're not set up yet
			CookieSyncManager.createInstance(this);
            final AccountManager am = AccountManager.get(this);
			final Account[] accounts = am.getAccountsByType("com.google");
			final RadioGroup radioGroup = findViewById(R.id.accountList_radio_group);
			// Device accounts come first, and stored addresses are appended only when not already
			// present, so an address on both lists gets one button. Example: device a@x plus
			// stored a@x and b@y gives a@x then b@y.
			final ArrayList<String> accountChoices = new ArrayList<String>();
			for (final Account account:accounts) {
				final String emailAddress = account.name;
				accountChoices.add(emailAddress);
			}

			for (final String previousAccount : Preferences.getPreviouslySignedInAddresses()) {
				if (!accountChoices.contains(previousAccount)) {
					accountChoices.add(previousAccount);

				}
			}
			for (final String accountChoice : accountChoices) {
				// show button
				final RadioButton radioButton = new RadioButton(this);
				radioButton.setText(accountChoice);
				if (currentAddress == accountChoice) {
					radioButton.setChecked(true);
				}
				radioGroup.addView(radioButton);
				radioButton.setTag(accountChoice);
				// Tapping a radio button starts sign-in at once, with no separate confirm step.
				radioButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The address is read back from the button text rather than the tag;
						// RadioButton is a Button subclass, so the cast holds.
						Button thisButton = (Button) v;
						String emailAddress = thisButton.getText().toString();
						beginOauthFlow(emailAddress);
					}
				});
			}

			final TextView enterEmailAddressHeaderText = findViewById(R.id.enterEmailAddressText);
			Fonts.makeRegular(enterEmailAddressHeaderText);

			final Button accountEmailAddressSubmit = findViewById(R.id.accountEmailAddressSubmit);
			Fonts.makeRegular(accountEmailAddressSubmit);

			accountEmailAddressSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					emailAddressSubmitted(v);
				};
			});

			EditText edittext;
			edittext = findViewById(R.id.accountEmailAddressEntry);

			// Only the key-down Enter event submits and is consumed; key-up and all other keys
			// return false so the field handles them normally.
			edittext.setOnKeyListener(new View.OnKeyListener() {


				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
				    if (event.getAction() == KeyEvent.ACTION_DOWN &&
				            (keyCode == KeyEvent.KEYCODE_ENTER)) {
				    	emailAddressSubmitted(view);
				    	return true;
				    }
				    return false;
				}
			});

		} else {
			proceedToEmailList(currentAddress);
		}
	}

	public void emailAddressSubmitted(View v) {
		final EditText addressEntry = findViewById(R.id.accountEmailAddressEntry);
		String emailAddress = addressEntry.getText().toString();
		if (emailAddress.indexOf("@") == -1) {
			emailAddress += "@gmail.com";
		}
		beginOauthFlow(emailAddress);
	}

	/**
	 * A stored token skips the web login. Otherwise the embedded browser's cookies are cleared
	 * first so the login page starts without an earlier session, and the address is URL-encoded
	 * into the guser query parameter.
	 */
	private void beginOauthFlow(String emailAddress) {
		if (Preferences.hasAuthenticationToken(emailAddress)) {
			proceedToEmailList(emailAddress);
		} else {
			Preferences.deleteCookiesInEmbeddedBrowser();
			final Intent intent = new Intent(this, AuthenticationWebViewActivity.class);
			intent.setData(Uri.parse(Network.server("https://service.example") + "/android/login?guser=" + Uri.encode(emailAddress)));
			intent.putExtra(AuthenticationWebViewActivity.EMAIL_ADDRESS, emailAddress);
			// App.AUTHENTICATION_REQUEST_CODE is the only request code onActivityResult acts on.
			startActivityForResult(intent, App.AUTHENTICATION_REQUEST_CODE);
		}
	}


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login or a reply without data leaves the selector open so the user can pick
        // again.
        if (resultCode != Activity.RESULT_OK || data == null) {
        	return;
        }
        switch (requestCode) {
            case App.AUTHENTICATION_REQUEST_CODE:
                final String token = data.getStringExtra("token");
                String emailAddress = data.getStringExtra("email");
                // With no token the user stays here. On success the token is saved before
                // proceedToEmailList, which reads it back through switchToNewUser.
                if (token != null) {
                	Preferences.saveRemovedStatus(emailAddress, false);
                	Preferences.writeAuthenticationTokenToStorage(emailAddress, token);
                	proceedToEmailList(emailAddress);
                }
                break;
        }
    }

	/**
	 * Static so other screens can switch accounts; the token must already be stored for the
	 * address, since it is read here and passed to Locator.reInit.
	 */
	public static void switchToNewUser(String emailAddress) {
		Preferences.saveSignedInAddressforAuthenticationScreen(emailAddress);
		Preferences.saveCurrentAddress(emailAddress);
		String token = Preferences.getAuthenticationTokenFromStorage(emailAddress);
		Locator.reInit(token, emailAddress);
	}

	/**
	 * finish drops the selector, so back from the email list does not return to it.
	 */
	private void proceedToEmailList(String emailAddress) {
		switchToNewUser(emailAddress);
		final Intent intent = new Intent(this, EmailListActivity.class);
        startActivity(intent);
        finish();
	}

	/**
	 * Back sends the whole task to the background instead of finishing this activity and is
	 * consumed by returning true; other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	moveTaskToBack(true);
        } else {
        	toReturn = super.onKeyDown(keyCode, event);
        }
        return toReturn;
	}
}
