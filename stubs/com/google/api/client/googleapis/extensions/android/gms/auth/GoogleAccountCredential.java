/*
 * Stand-in for the Google API client's GoogleAccountCredential (Google sign-in can't be had here). The account
 * chooser intent comes from the platform's AccountManager; the chosen account name signs the Drive stand-in in.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private String accountName;

	/**
	 * The context and scopes are ignored, so no OAuth token is ever requested, unlike the
	 * library's credential.
	 */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}

	public String getSelectedAccountName() {
		return accountName;
	}

	public Intent newChooseAccountIntent() {
		Account selected = accountName == null ? null : new Account(accountName, "com.google");
		return AccountManager.newChooseAccountIntent(selected, null, new String[] {"com.google"}, null, null, null, null);
	}
}
