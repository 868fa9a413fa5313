// Stand-in for Firebase Installations' token result under its shortened name (f_2); the app only
// names it as the result type of InstallationsApi.getToken.
package com.google.firebase.installations;

public abstract class f_2 {
}
