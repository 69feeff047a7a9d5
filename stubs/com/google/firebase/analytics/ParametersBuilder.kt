// Stand-in for Firebase Analytics' ParametersBuilder (Firebase is not served here): collects event
// parameters into a Bundle, with only the members core/Analytics.kt calls.
package com.google.firebase.analytics

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()
    /**
     * Only the String overload is provided here; the real builder also takes numbers and bundles.
     */
    fun param(key: String, value: String) = bundle.putString(key, value)
}
