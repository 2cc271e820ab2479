/*
 * Firebase messaging service that ignores incoming messages and hands each new registration token
 * to the PCTMeterApplicationSDK singleton. It also offers a static helper that posts a
 * high-importance notification on the STATUS_UPDATE channel. The disposable container is cleared
 * when the service is destroyed.
 */
package it.evrovik.pctmeter.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.disposables.CompositeDisposable;

public final class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Payloads are only logged, never shown or forwarded.
        Logger.e(TAG, "onMessageReceived IGNORED");
    }


    @Override
    public void onNewToken(final String registrationToken) {
        // getInstance() is dereferenced directly, so the SDK must be initialized before a token
        // arrives.
        PCTMeterApplicationSDK.getInstance().onNewToken(registrationToken);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }


    public static void sendNotification(final Context context, final String title, final String body) {
        final Intent intent = new Intent("org.evrovik.NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the pending intent can be fired only once, and FLAG_IMMUTABLE
        // prevents its intent from being filled in or altered by the sender.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder's channel id must equal the NotificationChannel id created below, or the
        // notification is not shown on Android 8 and later.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "STATUS_UPDATE")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setVibrate(new long[]{1000, 1000, 1000, 1000,1000})
            .setContentIntent(pendingIntent);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Channels exist only from API 26; re-creating an existing one on later calls is
            // allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel channel = new NotificationChannel("STATUS_UPDATE", "Status update", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
            // Fixed id 0 makes each new notification replace the previous one.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
