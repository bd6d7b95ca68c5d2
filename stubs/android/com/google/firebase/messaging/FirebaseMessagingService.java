// Stand-in for com.google.firebase.messaging.FirebaseMessagingService: a started service that hands a
// MESSAGING_EVENT intent's extras to onMessageReceived as a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras()));

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Never called by this stub, unlike the library.
     */
    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
