// Stand-in for com.google.firebase.FirebaseApp (Firebase core): a plain app handle, no network.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp sApp;

    private FirebaseApp() {}

    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (sApp == null) sApp = new FirebaseApp();
        return sApp;
    }
}
