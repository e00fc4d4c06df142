/*
 * Lets the user add another account while already signed in, using the same layout and login flow
 * as AccountSelectorActivity but without its current-address shortcut or back-key handling.
 * Candidates come from the device's Google accounts plus previously signed-in addresses. Only
 * those with no stored token and whose removed status is true are shown. A chosen or typed address
 * goes to beginOauthFlow. On a successful login reply the token is stored, and
 * AccountSelectorActivity.switchToNewUser makes the new address current before the email list
 * opens.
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

public class AddAccountActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		App.getTracker().sendView("Add account");
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_selector);
        // Cookie syncing is set up unconditionally here, as this screen has no already-signed-in
        // branch.
        CookieSyncManager.createInstance(this);
        final AccountManager am = AccountManager.get(this);
		final Account[] accounts = am.getAccountsByType("com.google");
		final RadioGroup radioGroup = findViewById(R.id.accountList_radio_group);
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

		// Both filters must pass. An address with a token is skipped, and so is one whose removed
		// status is false. Example: b@y with no token and removed status true gets a button; a@x
		// with a token does not.
		for (final String accountChoice : accountChoices) {
			if (Preferences.hasAuthenticationToken(accountChoice)) {
				continue;
			}

			if (!Preferences.getRemovedStatus(accountChoice)) {
				continue;
			}

			// show button
			final RadioButton radioButton = new RadioButton(this);
			radioButton.setText(accountChoice);
			radioGroup.addView(radioButton);
			radioButton.setTag(accountChoice);
			radioButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The address comes from the button text; the tag set above holds the same
					// string.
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

		edittext.setOnKeyListener(new View.OnKeyListener() {


			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					emailAddressSubmitted(view);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * A typed address bypasses the list filters, so one that already has a token goes straight to
	 * the email list without a login.
	 */
	public void emailAddressSubmitted(View v) {
		final EditText addressEntry = findViewById(R.id.accountEmailAddressEntry);
		String emailAddress = addressEntry.getText().toString();
		if (emailAddress.indexOf("@") == -1) {
			emailAddress += "@gmail.com";
		}
		beginOauthFlow(emailAddress);
	}

	private void beginOauthFlow(String emailAddress) {
		if (Preferences.hasAuthenticationToken(emailAddress)) {
			proceedToEmailList(emailAddress);
		} else {
			// Clears the embedded browser's cookies before the login page loads for the new
			// address.
			Preferences.deleteCookiesInEmbeddedBrowser();
			final Intent intent = new Intent(this, AuthenticationWebViewActivity.class);
			intent.setData(Uri.parse(Network.server("https://service.example") + "/android/login?guser=" + Uri.encode(emailAddress)));
			intent.putExtra(AuthenticationWebViewActivity.EMAIL_ADDRESS, emailAddress);
			startActivityForResult(intent, App.AUTHENTICATION_REQUEST_CODE);
		}
	}


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
        	return;
        }
        switch (requestCode) {
            case App.AUTHENTICATION_REQUEST_CODE:
            	final String token = data.getStringExtra("token");
            	String emailAddress = data.getStringExtra("email");
            	// Only a RESULT_OK reply with data and a non-null token switches accounts,
            	// otherwise this screen stays open. Once the removed flag is false and a token
            	// exists, the address no longer passes either filter above.
            	if (token != null) {
					Preferences.saveRemovedStatus(emailAddress, false);
					Preferences.writeAuthenticationTokenToStorage(emailAddress, token);
					proceedToEmailList(emailAddress);
				}
                break;
        }
    }

	/**
	 * Uses the shared static switch so the current address and Locator are updated as in the
	 * selector, then finishes so back does not return here.
	 */
	private void proceedToEmailList(String emailAddress) {
		AccountSelectorActivity.switchToNewUser(emailAddress);
		final Intent intent = new Intent(this, EmailListActivity.class);
        startActivity(intent);
        finish();
	}
}
