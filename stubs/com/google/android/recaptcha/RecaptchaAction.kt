// Stand-in for the reCAPTCHA library's action, which is not served here.
package com.google.android.recaptcha

/** The action that a reCAPTCHA token is asked for. */
class RecaptchaAction(val action: String)
