/*
 * Wraps the Android AccountManager for accounts of type com.google and exchanges an auth token for
 * a session cookie. getAccountList gives the account names, getAccount resolves a name back to an
 * Account, getAuthToken asks the account manager for a token of type ah, and getCookieFromAuthKey
 * sends that token to a login URL and turns the first cookie returned into a name=value string.
 * invalidateAuthToken drops a token from the account manager so a later request has to obtain a
 * fresh one.
 */
package net.evvonor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoogleAccounts {
    public String[] getAccountList(Activity forActivity) {
        AccountManager accountManager = AccountManager.get(forActivity);
        Account[] accts = accountManager.getAccountsByType("com.google");
        String[] names = new String[accts.length];
        for (int i = 0; i < accts.length; i++) {
            names[i] = accts[i].name;
        }

        return names;
    }

    public boolean verifyAccount(Activity forActivity, String account) {
        return getAccount(forActivity, account) != null;
    }

    public String getAuthToken(Activity forActivity, String account) throws OperationCanceledException {
        Account acct = getAccount(forActivity, account);
        if (acct != null) {
            AccountManager mgr = AccountManager.get(forActivity);
            // Passing the activity lets the account manager show any prompt it needs; getResult
            // below blocks until the request finishes.
            AccountManagerFuture<Bundle> accountManagerFuture = mgr.getAuthToken(acct, "ah", null, forActivity, null, null);

            String authToken;
            try {
                // OperationCanceledException propagates to the caller, while authenticator and I/O
                // failures are printed and end in null.
                authToken = accountManagerFuture.getResult().get(AccountManager.KEY_AUTHTOKEN).toString();
                return authToken;
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getCookie(String authToken) {
        return getCookieFromAuthKey(authToken);
    }

    /**
     * Removes the token from the account manager's cache, so the next getAuthToken call cannot
     * return that same cached token.
     */
    public void invalidateAuthToken(Activity forActivity, String authToken) {
        AccountManager.get(forActivity).invalidateAuthToken("com.google", authToken);
    }

    /**
     * Returns null without any request when the token is null, empty or only whitespace.
     */
    public static String getCookieFromAuthKey(String sAuthKey) {
        String s = null;
        if (sAuthKey != null && sAuthKey.trim().length() != 0) {
            HttpParams httpParams = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParams, App.HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, App.HTTP_TIMEOUT);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
            try {
                HttpGet httpget = new HttpGet(net.evvonor.cloud.Cloud.outside("https://mapvendor-sync.example/_ah/login?auth=" + sAuthKey));
                httpclient.execute(httpget);
                // Only the first cookie in the client's store is used; if the login set none,
                // get(0) throws and the catch leaves s null.
                String cookieValue = ((Cookie) httpclient.getCookieStore().getCookies().get(0)).getValue();
                String cookieName = ((Cookie) httpclient.getCookieStore().getCookies().get(0)).getName();
                // For a cookie named A with value B the result is "A=B".
                s = (new StringBuilder(String.valueOf(cookieName))).append("=").append(cookieValue).toString();
            } catch (Exception exception) {

                exception.printStackTrace();
            } finally {
                // Shuts the client's connections down whether the request succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }
        }
        return s;
    }

    /**
     * Matches names exactly and case-sensitively, returning null when no account matches.
     */
    private Account getAccount(Activity forActivity, String account) {
        Account[] accts = getAccounts(forActivity);
        for (int i = 0; i < accts.length; i++) {
            if (accts[i].name.equals(account))
                return accts[i];
        }
        return null;
    }

    public Account[] getAccounts(Activity forActivity) {
        AccountManager accountManager = AccountManager.get(forActivity);
        return accountManager.getAccountsByType("com.google");
    }

}
