/*
 * Receives Firebase Cloud Messaging events for the app. onNewToken keeps the latest registration
 * token in App.sRegistrationId. onMessageReceived makes sure a high-importance "QuondaManager"
 * channel exists on Android 8 and later. It then builds a notification from the message's title
 * and body that opens TabularMode when tapped. The screen is woken for up to 15 seconds and the
 * notification is posted under a single fixed id.
 */
package com.dradaza.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/*
    FIREBASE FOR NOTIFICATIONS
 */

public class FirebaseNotifications extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // Each new token overwrites the stored one.
        App.sRegistrationId = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage objMessage)
    {
        // Channels exist only from API 26. Creating one again with the same id does not reset
        // importance, lights or vibration the user may have changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "QuondaManagerChannel";
            String description = getResources().getString(R.string.lblAppName);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel("QuondaManager", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // The vibration timings in this pattern are in milliseconds.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);

            NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.createNotificationChannel(channel);
        }

        String sTitle = "", sBody = "";
        RemoteMessage.Notification objNotification = objMessage.getNotification();

        // A data-only message has no notification part, so the title and body stay empty strings.
        if (objNotification != null)
        {
            sTitle = objMessage.getNotification().getTitle();
            sBody = objMessage.getNotification().getBody();
        }

        if (objMessage.getData().size() > 0)
        {
            String sAction = "", sAuditCode = "", sDateTime = "";

            if (objMessage.getData().containsKey("Action"))
                sAction = objMessage.getData().get("Action");

            if (objMessage.getData().containsKey("AuditCode"))
                sAuditCode = objMessage.getData().get("AuditCode");

            if (objMessage.getData().containsKey("DateTime"))
                sDateTime = objMessage.getData().get("DateTime");
        }

        // The channel id is given both to the builder and through setChannelId, and must match the
        // channel created above.
        NotificationCompat.Builder objBuilder = new NotificationCompat.Builder(this, "QuondaManager")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setChannelId("QuondaManager")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setContentTitle(sTitle)
                .setTicker(sTitle)
                .setContentText(sBody)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sBody));

        // Tapping the notification opens TabularMode, whatever the message held.
        Intent intent = new Intent(getApplicationContext(), TabularMode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
        // each message.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        objBuilder.setContentIntent(pIntent);

        int iLockFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK;
        PowerManager pPower = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wLock = pPower.newWakeLock(iLockFlags, getApplicationContext().getPackageName()+":Quonda");
        // The timeout releases the wake lock after 15000 ms.
        wLock.acquire(15000);

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same App.NOTIFICATION_ID is used for every message, so a new notification replaces
        // the previous one instead of stacking.
        nManager.notify(App.NOTIFICATION_ID, objBuilder.build());
    }
}
