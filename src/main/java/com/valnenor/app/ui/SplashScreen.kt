package com.valnenor.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.valnenor.app.core.Prefs
import kotlinx.coroutines.delay

private val SplashBg = Color(0xFF0F0F17)

/**
 * Two-state splash. First launch (no workspace saved, not logged in) shows a
 * landing with "Create Workspace" (routes to the register screen) and
 * "Sign In" (routes to the subdomain screen). Any later launch (a workspace
 * is already configured) is a plain auto-redirect after a short beat: just
 * the logo flash and straight to login/dashboard.
 */
@Composable
fun SplashScreen(nav: NavController) {
    // Decided once: brand-new device = nothing saved yet.
    val firstRun = remember { Prefs.subdomain.isNullOrBlank() && !Prefs.isLoggedIn }

    // Keyed on firstRun, which is remembered once, so the effect starts only once per composition
    // entry even as Prefs change.
    LaunchedEffect(firstRun) {
        if (!firstRun) {
            // Fixed pause so the returning-user logo lockup is visible before the redirect; first
            // run never auto-navigates and waits for a button tap.
            delay(1300)
            // Login state is read again here, after the delay, not taken from the value captured
            // for firstRun, so the route reflects Prefs at the moment of navigation.
            nav.navigate(if (Prefs.isLoggedIn) "dashboard" else "login") {
                // Removing splash from the back stack means Back from login or dashboard leaves
                // the app instead of replaying the splash.
                popUpTo("splash") { inclusive = true }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(SplashBg), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val ctx = LocalContext.current
            // Looked up by name at runtime, so a missing drawable yields 0 instead of a build
            // error; remember keeps the lookup to the first composition.
            val logoRes = remember { ctx.resources.getIdentifier("logo_white_square", "drawable", ctx.packageName) }
            // With no logo resource the image and its spacer are both dropped, and the wordmark
            // moves up to the top of the column.
            if (logoRes != 0) {
                Image(painter = painterResource(logoRes), contentDescription = "Tyre Lab",
                    modifier = Modifier.size(128.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.height(22.dp))
            }
            // Combo lockup: "Buddy's" over the wordmark. Shown on the landing
            // AND the returning-user flash so the logo area reads identically
            // every launch.
            Text("Buddy's", color = Color.White.copy(alpha = 0.72f), fontSize = 16.sp, letterSpacing = 2.sp)
            Text("Tyre Lab", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)

            if (firstRun) {
                Spacer(Modifier.height(10.dp))
                Text("Wheel alignment & tyre shop management",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(40.dp))
                // Unlike the auto-redirect, these routes keep splash on the back stack, so Back
                // returns to this landing.
                Button(onClick = { nav.navigate("register") }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    Text("Create Workspace", fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { nav.navigate("subdomain") }, modifier = Modifier.fillMaxWidth().height(52.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.4f))) { Text("Sign In", fontWeight = FontWeight.SemiBold) }
            }
            // Returning-user "flash": logo + name only, then the redirect above fires.
        }
    }
}
