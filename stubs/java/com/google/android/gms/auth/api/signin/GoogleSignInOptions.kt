// Stand-in for the Google sign-in service, written for this app: the options only record whether
// the email is asked for; the client passes that on in its sign-in Intent.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(internal val requestEmail: Boolean) {

    /** Starts from a copy of options, so DEFAULT_SIGN_IN itself is never changed. */
    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail

        fun requestEmail(): Builder {
            requestEmail = true
            return this
        }

        fun build(): GoogleSignInOptions {
            return GoogleSignInOptions(requestEmail)
        }
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
