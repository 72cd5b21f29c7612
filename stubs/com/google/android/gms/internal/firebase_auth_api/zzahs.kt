// Stand-in for Firebase Auth's reCAPTCHA config, which is not served here.
package com.google.android.gms.internal.firebase_auth_api

/** zzc(provider) is true when that provider enforces reCAPTCHA. */
class zzahs(private val enforcedProviders: Set<String>) {
    fun zzc(provider: String): Boolean = provider in enforcedProviders
}
