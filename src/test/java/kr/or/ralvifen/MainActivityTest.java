/*
 * Robolectric tests that drive MainActivity through its WebView, JavaScript bridge, bottom menu
 * buttons, alarm inbox and Chrome client, and check which URLs it loads, what views it shows and
 * which intents it starts. Before each test a PortalServer runs on loopback next to the push
 * server that PushTestBase starts. Each test builds the activity with start, then acts through
 * clicks, pageFinished calls or bridge calls made by js. It then polls with waitFor or idleMs,
 * which keep the main looper running. Registration and push tests read the portal's users map and
 * the push server's devices map. Inbox tests seed rows through MyMessage before the activity
 * starts, so they show up as the badge count and the list's children.
 */
package kr.or.ralvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.miledor.minerva.client.android.Result;
import com.miledor.minerva.client.android.channel.PushTestBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PushTestBase {
    /**
     * The key under which PortalServer records a registered user, and the value the activity is
     * expected to store as mPhoneNumber.
     */
    private static final String PHONE = "01012345678";

    /**
     * With appVersion left as built, the page-finished check shows no update dialog; the update
     * test raises it to 2 before starting the activity.
     */
    private final PortalServer portal = new PortalServer(1);

    @Before
    public void startPortal() throws Exception {
        // Started before each test's activity exists, so the activity's portal requests (app info,
        // images, user saves) have a listener. It is given a keystore file and its password.
        portal.start("127.0.0.1", "target/portal.jks", "changeit");
    }

    @After
    public void stopPortal() {
        // JUnit runs a subclass's @After before the base class's, so the portal stops before
        // PushTestBase sends the library to background and stops the push server.
        portal.stop();
    }

    private MainActivity start(Intent intent) {
        // Runs the androidx startup initializers under the app's authority before the activity is
        // built, so whatever they set up already exists when onCreate runs.
        Robolectric.setupContentProvider(InitializationProvider.class, "kr.or.ralvifen.androidx-startup");
        // setup() takes the activity through create, start, resume and visible. The first page
        // load and the intro therefore happen here, before api_server_ip is changed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Only requests the activity makes after this point go to the loopback servers. Any sent
        // during setup used the value the activity set itself.
        activity.api_server_ip = "127.0.0.1";
        return activity;
    }

    private MainActivity start() {
        // The plain launch, with no gubun or max_id extras, so no notification tap is handled.
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static String lastUrl(MainActivity activity) {
        // Reads the URL last passed to loadUrl, including javascript: URLs. Script run through
        // evaluateJavascript is read with getLastEvaluatedJavascript instead.
        return shadowOf(activity.binding.webView).getLastLoadedUrl();
    }

    private static void pageFinished(MainActivity activity, String url) {
        // Calls the activity's WebViewClient directly, as a finished load would. Menu icons, the
        // intro and the version check react to this call.
        activity.mWebViewClient.onPageFinished(activity.binding.webView, url);
    }

    /** Calls the JavaScript bridge as the portal's page does, from a thread of its own as WebView's bridge. */
    private static void js(MainActivity activity, String method, String... args) throws Exception {
        // The bridge is looked up under the app_name_e string, the name the activity registers it
        // with.
        Object bridge = shadowOf(activity.binding.webView).getJavascriptInterface(activity.getString(R.string.app_name_e));
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // Every parameter type is String, so the named method must take exactly args.length String
        // parameters, or getMethod throws.
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        // Anything thrown on the caller thread, including an InvocationTargetException wrapping
        // the bridge's own exception, is kept in thrown[0]. It is rethrown after join so the test
        // fails on its own thread.
        Thread caller = new Thread(() -> {
            try {
                m.invoke(bridge, (Object[]) args);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        caller.start();
        caller.join();
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Runs whatever the bridge posted to the main looper, so that UI changes are visible to
        // the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView button) {
        // Returns the drawable resource id the button's image was created from, so assertions
        // compare against R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static Intent started(Activity activity) {
        // Each call takes the next queued started intent, and returns null once none are left. In
        // checkUrlStartsTheIntentOfEachScheme, each call therefore reads the intent from the
        // checkUrl just before it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(AlertDialog dialog, int button) {
        // The idle that follows lets the dialog's listener run, so a started activity or a closed
        // dialog can be asserted straight after.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleMs(long millis) {
        // Waits in real time while the main looper runs in 20 ms steps, so posts delayed by up to
        // millis have run. For example, idleMs(400) covers the side menu's delayed open. waitFor
        // limits this to 40 seconds.
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    private String register(MainActivity activity) throws Exception {
        js(activity, "regRational", "kim", PHONE, "Kim");
        // Registration is complete only once the portal has saved the user and the push channel is
        // connected. The stored mDeviceRegId is then the key for server.devices and the target for
        // server.push.
        waitFor(() -> portal.users.containsKey(PHONE) && channelReady());
        return new SharedPreference(activity).getValue("mDeviceRegId");
    }

    @Test
    public void startShowsPortalIntroMenuAndUnreadBadge() {
        // Three rows, two with read flag N, so the badge is expected to show 2, the number of
        // unread rows.
        MyMessage message = new MyMessage(RuntimeEnvironment.getApplication());
        message.insert("t1", "c1", "", "", "1700000000000", "N");
        message.insert("t2", "c2", "", "", "1700000000000", "Y");
        message.insert("t3", "c3", "", "", "1700000000000", "N");

        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_url), lastUrl(activity));
        assertTrue(activity.binding.webView.getSettings().getJavaScriptEnabled());
        // The WebView's user agent is expected to end with the app's own suffix.
        assertTrue(activity.binding.webView.getSettings().getUserAgentString().endsWith("/ralvifen-Android"));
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

        // The stored auto-login id and token make the first load the auto_login page, with both
        // values as query parameters.
        assertEquals(activity.getString(R.string.app_url) + "/auto_login/?id=kim&token=tk1", lastUrl(activity));
    }

    @Test
    public void bottomMenuLoadsPagesTogglesSideMenuAndSetsIcons() {
        MainActivity activity = start();
        String head = activity.getString(R.string.app_url_head);

        activity.binding.bBtn2.performClick();
        assertEquals(head + "ralvifen/community/login.do", lastUrl(activity));
        // The button icons change only once a page has finished, so the login page is reported
        // finished before the icons are checked.
        pageFinished(activity, head + "ralvifen/community/login.do");
        assertEquals(R.drawable.ico_f_menu02_on, icon(activity.binding.bBtn2));
        assertEquals(R.drawable.ico_f_menu01_off, icon(activity.binding.bBtn1));

        activity.binding.bBtn4.performClick();
        assertEquals(R.drawable.ico_f_menu04_on, icon(activity.binding.bBtn4));
        // The side menu opens after a delay. 400 ms of looper time lets it open and pin the page
        // body with a javascript: URL.
        idleMs(400);
        assertTrue(activity.isMenuOpen);
        assertEquals("javascript:$('body').css({'position' : 'fixed'});", lastUrl(activity));

        activity.binding.bBtn1.performClick();
        assertEquals(head + "ralvifen/index.do", lastUrl(activity));
        // Pressing the first button closes the open side menu as well as loading the index page.
        assertFalse(activity.isMenuOpen);

        activity.binding.bBtn3.performClick();
        assertEquals(head + "/mypage/intro.do", lastUrl(activity));

        activity.binding.bBtn5.performClick();
        assertEquals(View.VISIBLE, activity.binding.alarmBox.getVisibility());
        assertEquals(R.drawable.ico_f_menu05_on, icon(activity.binding.bBtn5));
        // While the alarm box is open, this press loads nothing, and the last URL stays the page
        // that bBtn3 loaded.
        activity.binding.bBtn1.performClick();
        assertEquals(head + "/mypage/intro.do", lastUrl(activity));
    }

    @Test
    public void regRationalRegistersDeviceAndSavesUserAtPortal() throws Exception {
        MainActivity activity = start();
        String regId = register(activity);

        assertEquals(regId, portal.users.get(PHONE).get("dRId"));
        assertEquals("kim", portal.users.get(PHONE).get("auId"));
        assertEquals("Kim", portal.users.get(PHONE).get("n"));
        // The push server is expected to record the Firebase token under the registration id that
        // the activity stored.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.devices.get(regId).token);
        assertEquals(PHONE, new SharedPreference(activity).getValue("mPhoneNumber"));
    }

    @Test
    public void regRationalWithPushServerDownToastsNetworkError() throws Exception {
        // The push server is stopped before the activity starts, so registration fails.
        server.stop();
        MainActivity activity = start();

        js(activity, "regRational", "kim", PHONE, "Kim");
        String message = Result.RESULT_NETWORK_IS_NOT_AVAILABLE_MSG;
        // The toast shows the network error message twice, joined by " : ". Nothing is stored
        // locally and nothing is saved at the portal.
        waitFor(() -> (message + " : " + message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new SharedPreference(activity).getValue("mDeviceRegId"));
        assertFalse(portal.users.containsKey(PHONE));
    }

    @Test
    public void unRegRationalUnregistersDeviceAndRemovesUser() throws Exception {
        MainActivity activity = start();
        String regId = register(activity);

        // With another site loaded last, unRegRational is expected to be ignored. The 500 ms wait
        // shows that neither the user nor the device was removed.
        activity.binding.webView.loadUrl("https://www.other-site.example/");
        js(activity, "unRegRational");
        idleMs(500);
        assertTrue(portal.users.containsKey(PHONE) && server.devices.containsKey(regId));

        activity.binding.webView.loadUrl(activity.getString(R.string.app_url));
        js(activity, "unRegRational");
        // Once app_url is the last loaded URL, the same call removes both the portal user and the
        // push device.
        waitFor(() -> !portal.users.containsKey(PHONE) && !server.devices.containsKey(regId));
    }

    @Test
    public void setStatusSetsLoginIconAndLoginButtonLogsOut() throws Exception {
        MainActivity activity = start();
        pageFinished(activity, activity.getString(R.string.app_url_head) + "ralvifen/community/login.do");

        // Status 1 switches the second button to its logged-in icon. A press then evaluates the
        // logout script instead of loading the login page, as checked below.
        js(activity, "setStatus", "1");
        assertEquals(R.drawable.ico_f_menu02_1_off, icon(activity.binding.bBtn2));
        activity.binding.bBtn2.performClick();
        idleMs(100);
        assertEquals("javascript:new logout();", shadowOf(activity.binding.webView).getLastEvaluatedJavascript());

        js(activity, "setStatus", "0");
        // Status 0 brings back the logged-in-off icon, which is "on" here because the login page
        // was the last page finished.
        assertEquals(R.drawable.ico_f_menu02_on, icon(activity.binding.bBtn2));
    }

    @Test
    public void pushBecomesInboxRowNotificationAndBadge() throws Exception {
        MainActivity activity = start();
        String regId = register(activity);

        // The push data is a JSON string with contents, sUrl and image. The push's title becomes
        // the row title, contents becomes the comment, and sUrl becomes gourl.
        server.push(regId, "m1", "{\"contents\":\"Hello\",\"sUrl\":\"/ralvifen/notice.do\",\"image\":\"\"}",
                "Notice", "body", false);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Waits until both the single notification and the badge count reflect the new unread row.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1 && activity.badgeDrawable.getNumber() == 1);
        MyMessageList row = new MyMessage(activity).select().get(0);
        assertEquals("Notice", row.title);
        assertEquals("Hello", row.comment);
        assertEquals("/ralvifen/notice.do", row.gourl);
        assertEquals("N", row.read_yn);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Notice", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent carries the row's id as a string extra, max_id, which
        // MainActivity reads on launch.
        assertEquals(String.valueOf(row.id), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("max_id"));
    }

    @Test
    public void notificationOfTheLatestOfTwoPushesCarriesItsOwnRow() throws Exception {
        MainActivity activity = start();
        String regId = register(activity);

        server.push(regId, "m1", "{\"contents\":\"One\",\"sUrl\":\"/ralvifen/a.do\",\"image\":\"\"}", "First", "b", false);
        waitFor(() -> activity.badgeDrawable.getNumber() == 1);
        server.push(regId, "m2", "{\"contents\":\"Two\",\"sUrl\":\"/ralvifen/b.do\",\"image\":\"\"}", "Second", "b", false);
        waitFor(() -> activity.badgeDrawable.getNumber() == 2);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The assertions below expect the notification at index 0 to be the second push's.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent refers to the newest row, by max_id, and carries that push's sUrl as
        // gubun. It does not carry the first push's values.
        assertEquals(String.valueOf(new MyMessage(activity).max_id()), tap.getStringExtra("max_id"));
        assertEquals("/ralvifen/b.do", tap.getStringExtra("gubun"));
    }

    @Test
    public void alarmPopupListsViewsDeletesAndLinks() {
        MyMessage message = new MyMessage(RuntimeEnvironment.getApplication());
        String image = "https://www.portal-host.example/img/1.png";
        message.insert("first", "one", "/ralvifen/a.do", image, "1700000000000", "N");
        message.insert("second", "two", "", "", "1700000001000", "Y");
        MainActivity activity = start();

        activity.binding.bBtn5.performClick();
        // Rows are listed newest first, so the row inserted second is child 0.
        assertEquals(2, activity.binding.scrollArea.getChildCount());
        View second = activity.binding.scrollArea.getChildAt(0);
        View first = activity.binding.scrollArea.getChildAt(1);
        assertEquals("second", ((TextView) second.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.read_y).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.read_n).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.read_y).getVisibility());

        // Opening the row with a link and an image shows the detail view and marks the row read.
        // That leaves no unread rows, so the badge drops to 0.
        first.performClick();
        assertEquals(View.VISIBLE, activity.binding.viewArea.getVisibility());
        assertEquals(View.GONE, activity.binding.listArea.getVisibility());
        assertEquals("first", activity.binding.txtTitleV.getText().toString());
        assertEquals("one", activity.binding.txtContentsV.getText().toString());
        // The date is formatted in the default time zone, the same way the activity formats it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L)),
                activity.binding.txtDateV.getText().toString());
        NetworkImageView imageView = activity.binding.viewArea.findViewById(R.id.image_v);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        // The image's URL path is expected to reach PortalServer, which records the paths it was
        // asked for.
        waitFor(() -> portal.requests.contains("/img/1.png"));
        assertEquals(View.VISIBLE, activity.binding.btnGo.getVisibility());
        // The first inserted row is taken to have the id one below max_id.
        assertEquals("Y", message.select_v(message.max_id() - 1).get(0).read_yn);
        assertEquals(0, activity.badgeDrawable.getNumber());

        activity.binding.headArrow.performClick();
        assertEquals(View.VISIBLE, activity.binding.listArea.getVisibility());
        assertEquals(View.GONE, activity.binding.viewArea.getVisibility());

        // The second row has an empty gourl, so the go button is hidden for it. Deleting it
        // removes it from the table and from the list.
        second.performClick();
        assertEquals(View.GONE, activity.binding.btnGo.getVisibility());
        activity.binding.viewArea.findViewById(R.id.btn_del).performClick();
        assertEquals(1, message.select().size());
        assertEquals(1, activity.binding.scrollArea.getChildCount());

        activity.binding.scrollArea.getChildAt(0).performClick();
        // The go button closes the alarm box and loads the row's gourl after
        // app_url_head_no_slash.
        activity.binding.btnGo.performClick();
        assertEquals(View.GONE, activity.binding.alarmBox.getVisibility());
        assertEquals(activity.getString(R.string.app_url_head_no_slash) + "/ralvifen/a.do", lastUrl(activity));
    }

    @Test
    public void notificationTapMarksMessageReadAndOpensItsUrlOnceIntroCloses() {
        MyMessage message = new MyMessage(RuntimeEnvironment.getApplication());
        // The intent mimics a notification tap: gubun is the link to open, and max_id is the row
        // id as a string.
        message.insert("t", "c", "/ralvifen/notice.do?id=3", "", "1700000000000", "N");
        int id = message.max_id();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("gubun", "/ralvifen/notice.do?id=3").putExtra("max_id", String.valueOf(id));

        MainActivity activity = start(intent);
        // The row is marked read during startup, while the first load is still app_url.
        assertEquals("Y", message.select_v(id).get(0).read_yn);
        assertEquals(activity.getString(R.string.app_url), lastUrl(activity));

        pageFinished(activity, activity.getString(R.string.app_url));
        idleMs(1000);
        // The gubun link loads only after the first page has finished and the intro's delay has
        // passed, which the 1000 ms wait covers.
        assertEquals(activity.getString(R.string.app_url_head_no_slash) + "/ralvifen/notice.do?id=3", lastUrl(activity));
    }

    @Test
    public void checkUrlStartsTheIntentOfEachScheme() {
        MainActivity activity = start();

        // checkUrl returns true when it hands the URL to another activity, and false when the
        // WebView should load it. The one portal https URL below gets false and starts nothing.
        assertTrue(activity.checkUrl("tel:0212345678"));
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:0212345678", intent.getDataString());
        assertTrue(activity.checkUrl("geo:37.5,127.0"));
        assertEquals(Intent.ACTION_VIEW, started(activity).getAction());
        assertTrue(activity.checkUrl("mailto:kim@portal-host.example"));
        assertEquals(Intent.ACTION_SENDTO, started(activity).getAction());
        assertTrue(activity.checkUrl("smsto:01012345678"));
        assertEquals("smsto:01012345678", started(activity).getDataString());
        assertTrue(activity.checkUrl("sms:01012345678"));
        // An sms: URL is started with the smsto: scheme.
        assertEquals("smsto:01012345678", started(activity).getDataString());

        assertTrue(activity.checkUrl("share:https://www.portal-host.example/a.do"));
        // share: starts a chooser whose EXTRA_INTENT is an ACTION_SEND with the rest of the URL as
        // text.
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.portal-host.example/a.do", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(activity.checkUrl("intent:#Intent;package=kr.or.ralvifen;component=kr.or.ralvifen/.MainActivity;end"));
        intent = started(activity);
        assertEquals("kr.or.ralvifen", intent.getPackage());
        // An intent: URL for the app's own package is started with its component removed and the
        // browsable category added.
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(activity.checkUrl("intent:#Intent;package=com.other.app;end"));
        // For another package, the market details URI of that package is started.
        assertEquals("market://details?id=com.other.app", started(activity).getDataString());

        assertTrue(activity.checkUrl("https://www.youtube.com/watch?v=1"));
        assertEquals("https://www.youtube.com/watch?v=1", started(activity).getDataString());
        assertTrue(activity.checkUrl("fb://profile/1234"));
        // These particular https hosts and custom schemes are started as views of the same URL.
        assertEquals("fb://profile/1234", started(activity).getDataString());

        assertFalse(activity.checkUrl("https://www.portal-host.example/ralvifen/index.do"));
        assertNull(started(activity));
    }

    @Test
    public void newerPortalVersionShowsUpdateDialogThatOpensDownloadPage() {
        portal.appVersion = 2;
        MainActivity activity = start();

        pageFinished(activity, activity.getString(R.string.app_url));
        // The version check runs after the page finishes, and the dialog appears once the portal's
        // answer arrives.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.portal-host.example/portal/appDown.do", intent.getDataString());
    }

    @Test
    public void samePortalVersionShowsNoUpdateDialog() {
        MainActivity activity = start();

        pageFinished(activity, activity.getString(R.string.app_url));
        // Waits for the app info request, then 1500 ms more, so that a dialog shown late would
        // already exist.
        waitFor(() -> portal.requests.contains("/mobile/appInfo.do"));
        idleMs(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chromeClientOpensPopupWindowAndShowsJsDialogs() {
        MainActivity activity = start();
        WebView webView = activity.binding.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // The transport goes in resultMsg.obj. The client is expected to put the popup WebView
        // into it and add that WebView as a child of the main one.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message needs a target Handler, so that it can be sent to the main looper.
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()));
        resultMsg.obj = transport;
        assertTrue(chrome.onCreateWindow(webView, false, true, resultMsg));
        assertSame(transport.getWebView(), webView.getChildAt(0));
        // The popup's own Chrome client closes it, leaving the main WebView with no children.
        shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
        assertEquals(0, webView.getChildCount());

        // A JsResult built with an empty receiver. getResult and the shadow's wasCancelled report
        // how the dialog ended.
        JsResult alert = new JsResult(result -> { });
        assertTrue(chrome.onJsAlert(webView, "", "hello", alert));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(result -> { });
        assertTrue(chrome.onJsConfirm(webView, "", "sure?", confirm));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog uses the confirm_title string as its title. Its negative button
        // cancels the result.
        assertEquals(activity.getString(R.string.confirm_title), shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    /**
     * The device's WebView provider, which Robolectric lacks, for FileChooserParams.parseResult:
     * the picked item's uri.
     */
    private static void installWebViewProvider() throws Exception {
        // The proxy's parseFileChooserResult returns the result intent's data URI as a one-element
        // array, and returns null when that intent is null. Every other method returns null.
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        method.getName().equals("parseFileChooserResult") && args[1] != null
                                ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider answers getStatics with the proxy above, and returns null for all other
        // methods.
        Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) ->
                        method.getName().equals("getStatics") ? statics : null);
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        // Storing the provider in WebViewFactory's static field makes
        // FileChooserParams.parseResult use it.
        instance.set(null, provider);
    }

    @Test
    public void fileChooserPicksFromGalleryAndHandsResultBack() throws Exception {
        installWebViewProvider();
        MainActivity activity = start();
        Uri[][] chosen = new Uri[1][];
        // The callback keeps the array it receives, so the test can read what the activity passed
        // back.
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        shadowOf(activity.binding.webView).getWebChromeClient().onShowFileChooser(activity.binding.webView, callback, params);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER_LOLLIPOP_REQ_CODE, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Delivers RESULT_OK with the photo URI to onActivityResult, which passes the parsed array
        // to the callback.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);
    }

    @Test
    public void backClosesPopupGoesBackOrExitsOnSecondPress() {
        MainActivity activity = start();
        activity.binding.bBtn5.performClick();
        // Back first closes the open alarm box, before touching the WebView or the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.binding.alarmBox.getVisibility());

        activity.binding.webView.loadUrl(activity.getString(R.string.app_url_head) + "ralvifen/index.do");
        shadowOf(activity.binding.webView).setCanGoBack(true);
        // When the WebView can go back, back calls goBack and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.binding.webView).getGoBackInvocations());

        shadowOf(activity.binding.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // With no history left, the first press does not finish the activity and the second press
        // does.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introClosesAfterFirstPageAndNotificationPermissionIsAsked() throws Exception {
        // Dexter keeps one request a process: drop one that an earlier test's intro left open
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // Notification permission is denied, so Dexter must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();

        pageFinished(activity, activity.getString(R.string.app_url));
        idleMs(1000);
        assertEquals(View.GONE, activity.binding.introBox.getVisibility());
        // After the first page finishes and the intro's delay passes, the intro is hidden and
        // Dexter's activity is started to ask for permission.
        Intent permission = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), permission.getComponent().getClassName());
    }
}
