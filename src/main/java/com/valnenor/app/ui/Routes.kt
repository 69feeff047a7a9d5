/*
 * Route name strings as compile-time constants, usable wherever a constant expression is required.
 */
package com.valnenor.app.ui

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val DASHBOARD = "dashboard"
    const val NEW_JOB = "new_job"
    const val SETTINGS = "settings"
    const val MASTERS = "masters"
    const val MIS = "mis"
    const val BILLS = "bills"
    /**
     * The value is "bill", not "bill_detail", so match routes on the string value rather than the
     * constant name.
     */
    const val BILL_DETAIL = "bill"
    const val CUSTOMERS = "customers"
    const val SUBDOMAIN = "subdomain"
    const val SUBSCRIBE = "subscribe"
    const val CATEGORIES = "categories_editor"
}
