// Stand-in for Google Play services (sign-in, not rebuilt): a sign-in failure the user can resolve.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
}
