// Stand-in for the Google sign-in service, written for this app: the signed-in account, of which
// the app reads only the email.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String?)
