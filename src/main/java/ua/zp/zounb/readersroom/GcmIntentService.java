/*
 * Turns incoming cloud messages into a status-bar notification that reopens ReadersRoom.
 * onHandleIntent runs on the IntentService worker thread and stores the order_num extra in a field
 * that sendNotification then reads. It posts the message text in the same way for send-error,
 * deleted and ordinary message types. Every intent is finally passed to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package ua.zp.zounb.readersroom;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private String orderNum;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String senderMsg = intent.getStringExtra("message");
        orderNum = intent.getStringExtra("order_num");
        Log.d("myLogs", "recieved num " + orderNum);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Intents with no extras, or of any other type, produce no notification.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification(senderMsg);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(senderMsg);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                sendNotification(senderMsg);
            }
        }
        // Runs on every path, including the silent ones, so the wakeful start is always completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg) {

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reciever = new Intent(this, ReadersRoom.class);
        reciever.putExtra("libMessage", msg);
        reciever.putExtra("order_num", orderNum);
        Log.d("myLogs", "put new num " + orderNum);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are
        // replaced by the newest message and order number.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                reciever, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.bookic)
                        .setContentTitle("Уведомление от библиотеки Example")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        // A fixed id means each new notification replaces the previous one instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
