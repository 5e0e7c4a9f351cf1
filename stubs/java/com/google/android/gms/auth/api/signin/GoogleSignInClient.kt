// Stand-in for the Google sign-in service, written for this app: the client only builds the
// Intent that the activity starts for a result.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent

class GoogleSignInClient internal constructor(private val activity: Activity, private val options: GoogleSignInOptions) {

    /**
     * A plain Intent with no component. It carries the asking package and whether the email was
     * requested, so whoever answers it can tell what to send back.
     */
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(Intent.EXTRA_PACKAGE_NAME, activity.packageName)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail)
}
