// Stand-in for Firebase's entry object com.google.firebase.Firebase (Firebase is not served here);
// only what the app calls: the receiver of the Firebase.analytics extension.
package com.google.firebase

object Firebase
