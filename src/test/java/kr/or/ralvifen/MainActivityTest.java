package kr.or.ralvifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        Robolectric.setupContentProvider(InitializationProvider.class, "kr.or.ralvifen.androidx-startup");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsPortalIntroMenuAndUnreadBadge() {
        MyMessage message = new MyMessage(RuntimeEnvironment.getApplication());
        message.insert("t1", "c1", "", "", "1700000000000", "N");
        message.insert("t2", "c2", "", "", "1700000000000", "Y");
        message.insert("t3", "c3", "", "", "1700000000000", "N");

        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_url), shadowOf(activity.binding.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.binding.introBox.getVisibility());
        assertEquals("5", activity.binding.bBtn5.getTag());
        assertEquals(2, activity.badgeDrawable.getNumber());
    }

    @Test
    public void startWithStoredLoginLoadsAutoLoginUrl() {
        SharedPreference pref = new SharedPreference(RuntimeEnvironment.getApplication());
        pref.put("autoLoginId", "kim");
        pref.put("autoLoginToken", "tk1");

        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_url) + "/auto_login/?id=kim&token=tk1",
                shadowOf(activity.binding.webView).getLastLoadedUrl());
    }
}
