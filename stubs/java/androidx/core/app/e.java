/*
 * Stand-in for androidx's notification builder, under the short name by which DraSticActivity
 * calls it (androidx.core.app.e.c_2). It builds on the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class e
{
    public static class c_2
    {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId)
        {
            builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** The title. */
        public c_2 b(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public c_2 a(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /** The accent colour. */
        public c_2 a(int color)
        {
            builder.setColor(color);
            return this;
        }

        /** The small icon. */
        public c_2 c(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The intent sent when the notification is touched. */
        public c_2 a(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification a()
        {
            return builder.build();
        }
    }
}
