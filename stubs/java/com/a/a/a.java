// Stand-in for the analytics SDK's settings class: only the session timeout the project sets.
package com.a.a;

public final class a {
    /** Session timeout in milliseconds. */
    public static long sessionTimeout = 15000L;

    private a() {
    }
}
