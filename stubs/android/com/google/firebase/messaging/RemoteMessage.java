// Stand-in for com.google.firebase.messaging.RemoteMessage: built from a Bundle; "gcm.notification.title"/"body"
// make the notification part, every other key is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> mData = new HashMap<>();
    private Notification objNotification;

    public RemoteMessage(Bundle bundle)
    {
        if (bundle == null) return;

        // Only gcm.notification. keys are left out, so reserved keys such as from or google.* land
        // in the data map, unlike Firebase.
        for (String key : bundle.keySet())
            if (!key.startsWith("gcm.notification.")) mData.put(key, String.valueOf(bundle.get(key)));

        if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body"))
            objNotification = new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
    }

    public Map<String, String> getData()
    {
        return mData;
    }

    public Notification getNotification()
    {
        return objNotification;
    }

    public static class Notification
    {
        private final String sTitle, sBody;

        private Notification(String title, String body)
        {
            sTitle = title;
            sBody = body;
        }

        public String getTitle()
        {
            return sTitle;
        }

        public String getBody()
        {
            return sBody;
        }
    }
}
