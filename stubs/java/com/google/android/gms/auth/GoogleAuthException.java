/* Stand-in for Play Services sign-in, which no reachable registry serves: a failed sign-in. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
