/*
 * Builds the app's one new-article notification and the tap intent behind it. On API 26 and later
 * the notification channel is created first, because without it the notification is dropped. The
 * app's label serves as both channel name and title, and hideNotification cancels the same fixed
 * id.
 */
package com.calvovia.fireader.classes;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calvovia.fireader.ArticleActivity;
import com.calvovia.fireader.R;

/**
 * Posts and removes the single new-article notification (id Vars.NOTIFICATION_ID). A tap opens
 * ArticleActivity on that article, flagged as started from the notification.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "newArticles";

    public static void hideNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(Vars.NOTIFICATION_ID);
    }

    /**
     * Replaces any earlier notification: the id is always the same.
     */
    public static void showNotification(Context context, Article article) {
        // The app label read from the package manager, used both as the channel's user-visible
        // name and as the notification title.
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, appName);
        }

        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra(Vars.ARTICLE_NAME, article.name);
        intent.putExtra(Vars.FROM_NOTIFICATION, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap always opens the most recently notified article.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_star)
                .setContentTitle(appName)
                .setContentText(article.title != null ? article.title : article.name)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat.from(context).notify(Vars.NOTIFICATION_ID, builder.build());
    }

    /**
     * From API 26 a notification without a channel is not shown. Creating an existing channel
     * again does nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, CharSequence name) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,
                NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }
}
