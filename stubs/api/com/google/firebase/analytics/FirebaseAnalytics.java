// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics, which replaces
// the Firebase SDK and its upload service (no Firebase artifact is available to this build). It
// has the members MainActivity calls: each logged event is kept in memory, in order, and printed.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Records the event as "name key=value ..." with the keys sorted, and prints it.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(name);
        if (params != null) {
            for (String key : new TreeSet<>(params.keySet())) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        events.add(sb.toString());
        System.out.println("[analytics] " + sb);
    }

    /**
     * The events logged so far, oldest first; the stand-in's record for tests to read.
     */
    public List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
