package net.evvonor.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN, not app code: the cloud module app's service (package net.evvonor.cloud, bound by the
 * action net.evvonor.cloud.ICloudInterface). Its binder gives the account manager's com.google
 * accounts and, for an account, a Bundle with TS_COOKIE (the "name=value" cookie that the cloud
 * server's _ah/login sets for the account's "ah" auth token) or with "intent" when the account
 * manager needs the user first.
 */
public class CloudModuleService extends Service
{
	private final ICloudInterface.Stub binder = new ICloudInterface.Stub() {
		public String[] getAccounts()
		{
			Account[] accounts = AccountManager.get(CloudModuleService.this).getAccountsByType("com.google");
			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
			return names;
		}
		
		public Bundle getAuthToken(String account)
		{
			Bundle result = new Bundle();
			try {
				Bundle auth = AccountManager.get(CloudModuleService.this)
						.getAuthToken(new Account(account, "com.google"), "ah", null, false, null, null).getResult();
				if (auth.containsKey(AccountManager.KEY_INTENT))
					result.putParcelable("intent", auth.getParcelable(AccountManager.KEY_INTENT));
				else if (auth.getString(AccountManager.KEY_AUTHTOKEN) != null) {
					HttpURLConnection conn = (HttpURLConnection) new URL(Cloud.outside("http://mindmap-cloud.example/_ah/login?auth="
							+ auth.getString(AccountManager.KEY_AUTHTOKEN))).openConnection();
					String cookie = conn.getHeaderField("Set-Cookie");
					conn.disconnect();
					if (cookie != null) result.putString("TS_COOKIE", cookie.split(";")[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
