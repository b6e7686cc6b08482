/*
 * Stand-in for Play Services sign-in (GoogleAuthUtil), which no reachable registry serves. It hands
 * a token for an account of type com.google that the device's AccountManager holds; it signs in
 * nowhere. Tokens are not cached, so clearToken has nothing to clear.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil
{
    /**
     * Allowed on the main thread here; GoogleAuthUtil throws there.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException
    {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google"))
        {
            if (account.name.equals(accountName))
            {
                return "token-" + accountName + "-" + scope.hashCode();
            }
        }
        throw new GoogleAuthException("No such account on this device: " + accountName);
    }

    public static void clearToken(Context context, String token)
    {
    }
}
