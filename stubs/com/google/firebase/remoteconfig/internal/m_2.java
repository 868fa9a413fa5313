// Stand-in for Firebase Remote Config's fetch handler under its shortened name (m_2); the app only
// reads j, the default minimum interval between fetches in seconds (12 hours).
package com.google.firebase.remoteconfig.internal;

public class m_2 {
    public static final long j = 12 * 60 * 60;
}
