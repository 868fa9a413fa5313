// Stand-in for Firebase Installations' token result; the app only names it as the result type of
// InstallationsApi.getToken.
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
}
