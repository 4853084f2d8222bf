/*
 * Implements a double-press exit: a back press more than two seconds after the last recorded one
 * shows a toast and records the time, while a press inside that window cancels the toast and
 * finishes the activity.
 */
package kr.or.ralvifen;

import android.app.Activity;
import android.widget.Toast;

/**
 * Back closes the activity only when pressed twice within two seconds.
 */
public class BackPressCloseHandler {
    private static final long EXIT_PERIOD = 2000;

    private final Activity activity;
    private long backKeyPressedTime = 0;
    private Toast toast;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        // backKeyPressedTime starts at 0, so the first press always lands here and sets toast
        // before cancel can run; presses at 10000 and 11500 ms finish, 10000 and 12500 ms start
        // over.
        if (System.currentTimeMillis() > backKeyPressedTime + EXIT_PERIOD) {
            backKeyPressedTime = System.currentTimeMillis();
            toast = Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        toast.cancel();
        activity.finish();
    }
}
