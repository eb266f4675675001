// Stand-in for the notice banner library (not served by any registry): the banner is shown as a
// Toast whose colour follows its BannerStyle. Like the library, it is set up by static calls and
// then shown.
package com.notice.banner;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

public final class Banner {

    private static Activity activity;
    private static BannerStyle style = BannerStyle.SUCCESS;
    private static String message;

    private Banner() {
    }

    public static void with(Activity activity) {
        Banner.activity = activity;
    }

    public static void setStyle(BannerStyle style) {
        Banner.style = style;
    }

    public static void setMessage(String message) {
        Banner.message = message;
    }

    /** BannerDuration has only LONG, which show() always uses. */
    public static void setDuration(BannerDuration duration) {
    }

    public static void show() {
        TextView view = new TextView(activity);
        view.setText(message);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(style == BannerStyle.ERROR ? 0xFFC62828 : 0xFF2E7D32);
        view.setPadding(32, 24, 32, 24);
        Toast toast = new Toast(activity);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
