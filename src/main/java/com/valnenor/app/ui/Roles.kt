package com.valnenor.app.ui

import com.valnenor.app.core.Prefs

/**
 * Role rules, all read from Prefs.role as stored at login. "Technician" (exact, case-sensitive) is
 * the restricted role; the shop owner created at sign-up ("Owner") administers the shop.
 */
private const val RESTRICTED_ROLE = "Technician"

/** Price Masters, Categories and Settings (menu entries and screens): signed-in non-technicians. */
fun isAdminRole(): Boolean = Prefs.role.let { it != null && it != RESTRICTED_ROLE }

/** MIS (bottom-bar tab and route) follows the same rule, so a technician gets neither. */
fun canViewReports(): Boolean = isAdminRole()
