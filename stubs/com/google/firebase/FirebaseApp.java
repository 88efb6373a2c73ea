// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served): a local component
// registry holding the stand-in Crashlytics; nothing is sent anywhere.
package com.google.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    public <T> T get(Class<T> component) {
        if (component == FirebaseCrashlytics.class) {
            return component.cast(FirebaseCrashlytics.getInstance());
        }
        return null;
    }
}
