/*
 * Shows the site's mobile pages in a full-screen WebView and adds native parts around it: a bottom
 * menu bar, a local push-message inbox with an unread badge, file picking, popup windows and push
 * registration. onCreate sets up the WebView, reads the extras left by a tapped notification and
 * registers a broadcast receiver. After each page finishes loading, the activity hides the intro,
 * syncs the menu icons, asks the page for its login state and checks for a newer app version on a
 * worker thread. Page script calls AndroidBridge to register or drop the device with
 * MinervaManager and the push server, and to report login state into login_status. Incoming
 * messages reach SimpleReceiver, which stores them through MyMessage, posts a system notification
 * and refreshes the badge; the inbox panel reads and updates the same MyMessage store.
 */
package kr.or.ralvifen;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.miledor.minerva.client.android.DeviceRegisterResultListener;
import com.miledor.minerva.client.android.MinervaManager;
import com.miledor.minerva.client.android.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.or.ralvifen.databinding.ActivityMainBinding;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; both
     * branches of runCamera use FILECHOOSER_LOLLIPOP_REQ_CODE, while the NORMAL branch there
     * serves filePathCallbackNormal.
     */
    public static final int    FILECHOOSER_NORMAL_REQ_CODE     = 2001;
    public static final int    FILECHOOSER_LOLLIPOP_REQ_CODE   = 2002;

    /**
     * Static handle to the most recently created instance, assigned in onCreate right after
     * initWebView.
     */
    public static Activity mactivity;

    /**
     * Registration id returned by MinervaManager, kept in the preference of the same name so
     * onCreate can restore it and saveUser can send it as dRId.
     */
    private String             mDeviceRegId;
    /**
     * Phone number last passed to regMileDor, persisted under mPhoneNumber and read by
     * UnRegMileDor when it asks the server to delete the user.
     */
    private String             mPhoneNumber;
    /**
     * Last string array received by SimpleReceiver; index 1 holds the JSON payload and index 2 the
     * title.
     */
    private String[] mMsg;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired,
     * because unregisterReceiver throws for a receiver that is not registered.
     */
    private SimpleReceiver     mReceiver;

    /**
     * Pending WebView upload callbacks: Normal takes a single Uri and is completed under
     * FILECHOOSER_NORMAL_REQ_CODE, while Lollipop takes an array and is set by onShowFileChooser.
     * Each is nulled once answered so that it is not invoked a second time.
     */
    public ValueCallback<Uri>      filePathCallbackNormal;
    public ValueCallback<Uri[]>    filePathCallbackLollipop;
    /**
     * Broadcast action and extra key: the action filters SimpleReceiver's registration, and the
     * listener key names the string-array extra it reads.
     */
    public static final String MESSAGE_FROM_FIREBASE_SERVICE_KEY 			= "messageFromFirebaseMessagingService";
    public static final String MESSAGE_FROM_MILEDOR_MSG_LISTENER_ACTION = "messageFromMiledorMsgListenerAction";
    public static final String MESSAGE_FROM_MILEDOR_MSG_LISTENER_KEY = "messageFromMiledorMsgListener";

    /**
     * Base URL for the installApp and unregUser POSTs; the bare server address below is what
     * registerDevice receives.
     */
    String api_server = "https://push.portal-host.example:36001";
    String api_server_ip= "203.0.113.14";

    String token = "";

    /**
     * Data-binding object for activity_main; all view access goes through it, and binding.setMain
     * hands this activity to the layout's bindings.
     */
    public ActivityMainBinding binding;
    private BackPressCloseHandler backPressCloseHandler;

    BadgeDrawable badgeDrawable;

    /**
     * URL of the last page the main WebView finished loading; it is null until the first
     * onPageFinished, and setStatus reads it to choose the login icon.
     */
    String currentUrl;
    Dialog dialog;
    WebView mWebViewPop;
    /**
     * Current popup WebView created by onCreateWindow; only the latest popup is held, so the
     * removal calls in its clients act on that one.
     */
    WebView newView;

    /**
     * Path from a tapped notification; it is loaded once after the intro closes and then reset to
     * empty.
     */
    String push_url = "";
    /**
     * Login state reported by the page through setStatus; "0", the start value, means logged out,
     * and goMenu treats any other value as logged in.
     */
    String login_status = "0";

    SharedPreference pref;

    /**
     * File URI handed to the camera app by runCamera(true); onActivityResult falls back to it when
     * the result carries no data.
     */
    private Uri cameraImageUri = null;

    /**
     * isMenuOpen tracks the page's slide-out menu that button 4 toggles. isAlarmOpen tracks the
     * native inbox panel; while it is true, it blocks menu buttons 1 to 4 and makes Back close the
     * panel.
     */
    boolean isMenuOpen = false;
    boolean isAlarmOpen = false;

    /**
     * Builds the screen, starts loading the first page, then handles notification extras and
     * registers the receiver. initWebView must run after pref is created, because it reads the
     * stored auto-login values.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DataBindingUtil inflates activity_main as the content view and returns its generated
        // binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        binding.setMain(this);
        pref = new SharedPreference(this);

        // ======================== 웹뷰 ========================
        initWebView();
        mactivity = this;

        // ======================== 백버튼 ========================
        backPressCloseHandler = new BackPressCloseHandler(this);

        // ======================== 푸시 ========================
        if (getIntent()!=null) {
            // gubun and max_id are the extras that sendNotification puts on its PendingIntent:
            // gubun is the path to open after the intro, and max_id is the stored message id to
            // mark read.
            if (getIntent().getStringExtra("gubun") != null)
                push_url = getIntent().getStringExtra("gubun");

            if (getIntent().getStringExtra("max_id") != null) {
                // max_id arrives as a decimal string, e.g. "42", and parseInt turns it back into
                // the row id; a non-numeric value throws NumberFormatException here.
                int max_id = Integer.parseInt(getIntent().getStringExtra("max_id"));
                MyMessage myMessage = new MyMessage(MainActivity.this);
                myMessage.update_yn(max_id);
            }
        }

        // 라티오날오울 메시지 리시버
        mReceiver = new SimpleReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MESSAGE_FROM_MILEDOR_MSG_LISTENER_ACTION);
        // From Android 13 the receiver is registered as not exported. On older versions the
        // permission argument limits senders to holders of this package's
        // DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        // A "Y" under background switches off storing and notifying of broadcast messages for this
        // instance via isNotification; the value is reset to "N" so it applies only once.
        if(pref.getValue("background").equals("Y")) {
            isNotification = false;
            pref.put("background", "N");
        }

        // Restores the registration id and phone number saved by regMileDor; an empty stored value
        // leaves the field null.
        if(!pref.getValue("mDeviceRegId").equals("")) {
            mDeviceRegId = pref.getValue("mDeviceRegId");
        }
        if(!pref.getValue("mPhoneNumber").equals("")) {
            mPhoneNumber = pref.getValue("mPhoneNumber");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Converts dp to whole pixels for the current display density; for example, 8 dp at density
     * 2.0 gives 16 px, and at 2.75 gives 22 px.
     */
    int DpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Runs after onCreate, so binding already exists when the badge is built. The topic
     * subscription uses the notification channel id string as the topic name, and a
     * NullPointerException there is only printed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // [START fcm_subscribe_topic]
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(getResources().getString(R.string.default_notification_channel_id));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // [END fcm_subscribe_topic]

        // ======================== 뱃지 카운트 ========================
        badgeDrawable = BadgeDrawable.create(this);
        // The badge sits at the top end, shifted 8 dp down and 20 dp across, and shows zero until
        // settBadgeRefresh counts the inbox.
        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
        badgeDrawable.setVerticalOffset(DpToPx(this, 8));
        badgeDrawable.setHorizontalOffset(DpToPx(this, 20));
        badgeDrawable.setNumber(0);
        binding.bBadgeBox.setForeground(badgeDrawable);
        // Re-attaches the badge to button 5 inside bBadgeBox after every layout change, so its
        // position follows the button's new bounds.
        binding.bBadgeBox.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                BadgeUtils.attachBadgeDrawable(badgeDrawable, binding.bBtn5, binding.bBadgeBox));
        // Must follow the badge creation above, since settBadgeRefresh writes into badgeDrawable.
        settBadgeRefresh();
    }

    /**
     * Counts the rows from MyMessage.select whose read_yn is exactly "N" and shows that number on
     * the badge. For example, read_yn values N, Y, N give 2, and rows with any other value are not
     * counted.
     */
    private void settBadgeRefresh() {
        int badge_cnt = 0;
        MyMessage message = new MyMessage(MainActivity.this);
        ArrayList<MyMessageList> myMessageList = message.select();
        for(MyMessageList m : myMessageList) {
            if(m.read_yn.equals("N")) badge_cnt++;
        }
        badgeDrawable.setNumber(badge_cnt);
    }

    /**
     * Back closes the inbox panel first. Otherwise it steps back in WebView history, except on the
     * home URL or with no history, where BackPressCloseHandler decides.
     */
    @Override
    public void onBackPressed() {
        if(isAlarmOpen) {
            alarmPop();
        } else if (binding.webView.canGoBack()) {
            // This is an exact string match, so the home URL with an extra query or trailing slash
            // does not count and goes back instead.
            if (binding.webView.getUrl().equals(getResources().getString(R.string.app_url))) {
                backPressCloseHandler.onBackPressed();
            } else {
                binding.webView.goBack();
            }
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    /**
     * Requests POST_NOTIFICATIONS through Dexter; closeIntro calls it only on Android 13 and
     * later, where that permission is granted at runtime.
     */
    private void permissionCheck() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.POST_NOTIFICATIONS
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        report.areAllPermissionsGranted();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    }
                }).check();
    }

    /**
     * The path is appended to the app_url_head_no_slash string with nothing in between, so any
     * separator must come with the path.
     */
    public void goUrl(String url) {
        binding.webView.loadUrl(getResources().getString(R.string.app_url_head_no_slash) + url);
    }

    // ======================== 웹뷰 ========================
    private void closeIntro() {
        // Slides the intro one WebView width to the left while fading it out over 400 ms. It runs
        // after every finished page, so later calls animate a view that is already hidden.
        binding.introBox.animate().translationX(0 - binding.webView.getWidth()).alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                binding.introBox.setVisibility(View.GONE);
                // The push path loads 300 ms after the intro is hidden and is then cleared, so the
                // next onPageFinished, which calls closeIntro again, does not reopen it.
                if(!push_url.equals("")) {
                    new Handler().postDelayed(() -> {
                        goUrl(push_url);
                        push_url = "";
                    }, 300);
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 안드로이드 13.0
                    permissionCheck();
                }
            }
        });
    }

    /**
     * Configures the main WebView: JavaScript, DOM storage, popup windows, fixed 100% text size,
     * cookies including third-party ones, and no scrollbars. The clients and the JS bridge are
     * attached before the first loadUrl, so the first page already sees them.
     */
    private void initWebView() {
        WebSettings webSettings = binding.webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        // LOAD_NO_CACHE fetches every resource from the network and skips the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setTextZoom(100);

        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images,
        // the way a browser would.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView; without this, cookies set by embedded
        // content from other hosts are dropped.
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing checks are turned off for this WebView on Android 8 and later, where
            // the setting exists.
            webSettings.setSafeBrowsingEnabled(false);
        }

        // for user agent
        String newUA= webSettings.getUserAgentString();
        // The suffix is appended to the device's default agent, so an agent ending in X becomes
        // X/ralvifen-Android.
        newUA += "/ralvifen-Android";
        webSettings.setUserAgentString( newUA );


        binding.webView.setVerticalScrollBarEnabled(false);
        binding.webView.setHorizontalScrollBarEnabled(false);
        binding.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        binding.webView.clearHistory();
        // clearCache(false) drops the in-memory cache only and keeps disk files.
        binding.webView.clearCache(false);

        // 웹뷰 클라이언트 설정 1
        binding.webView.setWebViewClient(mWebViewClient);
        // 웹뷰 크롬 클라이언트 설정
        binding.webView.setWebChromeClient(new CWebChromeClient());

        // 웹뷰 위에 터치 이벤트 추가
        binding.webView.setFocusable(true);
        // Being focusable in touch mode lets page inputs take focus and raise the keyboard when
        // tapped.
        binding.webView.setFocusableInTouchMode(true);

        // 자바스크립타와 안드로이드 호출
        binding.webView.addJavascriptInterface(new AndroidBridge(), getResources().getString(R.string.app_name_e));

        String now = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
        // With both autoLoginId and autoLoginToken stored, the first page is the auto_login path
        // with them as query values; for example, id "u1" and token "abc" give app_url +
        // "/auto_login/?id=u1&token=abc". If either value is empty, the plain app_url loads
        // instead.
        if(pref.getValue("autoLoginId").equals("") || pref.getValue("autoLoginToken").equals("") ) {
            binding.webView.loadUrl(getResources().getString(R.string.app_url));
        } else {
            String autoLoginId = pref.getValue("autoLoginId");
            String autoLoginToken = pref.getValue("autoLoginToken");
            binding.webView.loadUrl(getResources().getString(R.string.app_url) + "/auto_login/?id=" + autoLoginId + "&token=" + autoLoginToken);
        }
    }

    /**
     * Main WebView client: both overloads route through checkUrl, where true keeps the WebView
     * from loading the URL and false lets it proceed.
     */
    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            return checkUrl(url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            return checkUrl(url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page hides the intro, writes the cookie store to persistent storage
            // with flush, syncs the menu icons and records currentUrl.
            closeIntro();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
            CookieManager.getInstance().flush();
            settIcon(url);
            currentUrl = url;

            // Invokes loginCheck, which the loaded page defines; nothing here reads a result from
            // it.
            binding.webView.loadUrl("javascript:loginCheck();");

            // 최신버전 다운로드 유무 체크
            new Thread(() -> {
                // A new thread runs the version check for every finished page, and getVersion
                // posts any dialog back to the main looper.
                getVersion();
            }).start();
        }
    };

    /**
     * Fetches the server's Android app info and compares its app_version with the installed
     * versionCode; only when the server's value is higher does it show a non-cancelable update
     * dialog after 500 ms. Both versions start at 1, so a bad response or JSON error leaves them
     * equal and shows nothing. If only the package lookup fails, any server version above 1
     * triggers the dialog.
     */
    private void getVersion() {
        // 버전체크
        Map<String, String> params = new HashMap<>();
        String response = MyApp.get("https://www.portal-host.example/mobile/appInfo.do?type=android", params);

        int to_version = 1;
        int now_version = 1;
        try {
            JSONObject jsonRootObject = new JSONObject(response);
            // The android field holds a JSON object encoded as a string, so it is parsed a second
            // time; app_version is also a string, e.g. "12", and is turned into an int.
            JSONObject jsonObject = new JSONObject(jsonRootObject.getString("android"));
            to_version = Integer.parseInt(jsonObject.getString("app_version"));

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // For example, server "12" against installed versionCode 11 gives 12 > 11, so the
                // dialog appears; equal values show nothing.
                now_version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
        }

        if(to_version > now_version) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("알림");
                    builder.setMessage("최신버전이 존재 합니다.\n" +
                            "업데이트 화면으로 이동 합니다."
                    );
                    builder.setCancelable(false);
                    builder.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id_) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal-host.example/portal/appDown.do"));
                                    startActivity(i);
                                }
                            });
                    final AlertDialog alert_shut = builder.create();
                    // The positive button exists only once the dialog is shown, so its text colour
                    // is set in onShow.
                    alert_shut.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            alert_shut.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                        }
                    });
                    alert_shut.show();
                }
            }, 500);
        }
    }

    /**
     * Decides where a navigation goes. tel, geo, mailto, sms and share schemes, intent URLs, the
     * listed outside pages and profile deep links all go to other apps and return true. Any other
     * URL updates the menu icons and returns false, so the WebView loads it. Checks run in order,
     * and the first matching prefix wins.
     */
    public boolean checkUrl(String url) {
        if (url.startsWith("tel:")) {
            Log.e("전화연결", url);
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }
        if (url.startsWith("geo:")) {
            Uri geo = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, geo);
            startActivity(intent);
            return true;
        }
        if (url.startsWith("mailto:")) {
            Uri email = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_SENDTO, email);
            startActivity(intent);
            return true;
        }
        if (url.startsWith("smsto:")) {
            Uri sms = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_SENDTO, sms);
            intent.putExtra("sms_body", "");
            startActivity(intent);
            return true;
        }
        if (url.startsWith("sms:")) {
            // replaceAll swaps every "sms:" occurrence; for example, "sms:123" becomes
            // "smsto:123", which then takes the same SENDTO path as the branch above.
            Uri sms = Uri.parse(url.replaceAll("sms:", "smsto:"));
            Intent intent = new Intent(Intent.ACTION_SENDTO, sms);
            intent.putExtra("sms_body", "");
            startActivity(intent);
            return true;
        }
        if (url.startsWith("share:https:")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "공유하기");
            // Removing every "share:" leaves the https link itself as the shared text in the
            // chooser.
            intent.putExtra(Intent.EXTRA_TEXT, url.replaceAll("share:",""));
            startActivity(Intent.createChooser(intent, "공유하기"));
            return true;
        }
        if (url.startsWith("intent:")) {
            try {
                // Parses an intent: URL into an Intent. Clearing the component and selector leaves
                // only the action, data, categories and package to pick the target, and BROWSABLE
                // limits it to activities that accept browser links. If the package has no
                // launcher entry, the store's details page for that package opens instead.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                    startActivity(intent);
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    startActivity(marketIntent);
                }
                return true;
            } catch (Exception e) {
                // Any failure, including a malformed URI, is printed and the URL is still
                // consumed, so the WebView does not load an intent: URL itself.
                e.printStackTrace();
                return true;
            }
        }

        // Only these exact prefixes open in an outside app or browser; other addresses on the same
        // sites, such as another subdomain, fall through to the WebView.
        if (url.startsWith("https://m.facebook.com/")
         || url.startsWith("https://www.facebook.com/")
         || url.startsWith("https://m.youtube.com")
         || url.startsWith("https://www.youtube.com")
         || url.startsWith("https://www.instagram.com")
         || url.startsWith("https://m.blog.naver.com/thinkcontest")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return true;
        }

        // Profile deep links with this scheme go to whatever app handles them. If none does, the
        // exception is logged and the URL is still swallowed.
        if (url.startsWith("fb://profile/")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                binding.webView.getContext().startActivity( intent );
            } catch(Exception e) {
                Log.i("####", "shouldOverrideUrlLoading Exception:" + e);
            }
            return true;
        }

        settIcon(url);
        return false;
    }

    /**
     * Switches the five bottom-bar icons to match the page: index, login and mypage URLs light
     * buttons 1, 2 and 3, "alarm" lights button 5, and "" only flips button 4. Button 2 shows the
     * logged-in icon whenever login_status is "1", whatever the page. A URL matching none of these
     * leaves the icons as they were.
     */
    private void settIcon(String url) {
        if(url.contains("ralvifen/index.do")) {
            binding.bBtn1.setImageResource(R.drawable.ico_f_menu01_on);
            if(login_status.equals("1"))
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_1_off);
            else
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_off);
            binding.bBtn3.setImageResource(R.drawable.ico_f_menu03_off);
            binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_off);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_off);
        } else if(url.contains("ralvifen/community/login.do")) {
            binding.bBtn1.setImageResource(R.drawable.ico_f_menu01_off);
            if(login_status.equals("1"))
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_1_off);
            else
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_on);
            binding.bBtn3.setImageResource(R.drawable.ico_f_menu03_off);
            binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_off);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_off);
        } else if(url.contains("/mypage/intro.do")) {
            binding.bBtn1.setImageResource(R.drawable.ico_f_menu01_off);
            if(login_status.equals("1"))
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_1_off);
            else
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_off);
            binding.bBtn3.setImageResource(R.drawable.ico_f_menu03_on);
            binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_off);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_off);
        } else if(url.equals("")) {
            // The empty string is the menu-toggle call from goMenu, made before the delayed toggle
            // runs. With isMenuOpen false, the menu is about to open and button 4 is set on; with
            // true, it is about to close and button 4 is set off.
            if(isMenuOpen) binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_off);
            else binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_on);
        } else if(url.equals("alarm")) {
            binding.bBtn1.setImageResource(R.drawable.ico_f_menu01_off);
            if(login_status.equals("1"))
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_1_off);
            else
                binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_off);
            binding.bBtn3.setImageResource(R.drawable.ico_f_menu03_off);
            binding.bBtn4.setImageResource(R.drawable.ico_f_menu04_off);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_on);
        }
    }

    /**
     * Handles bottom-bar taps by the view's tag, "1" to "5". Buttons 1 to 4 do nothing while the
     * inbox panel is open, and button 5 always toggles the panel. Buttons 1 and 3 load fixed
     * pages, 2 loads the login page or runs the page's logout, and 4 toggles the page's menu by
     * script.
     */
    public void goMenu(View v) {
         if(v.getTag().toString().equals("1")) {
             if(!isAlarmOpen) {
                 isMenuOpen = false;
                 String url = getResources().getString(R.string.app_url_head) + "ralvifen/index.do";
                 binding.webView.loadUrl(url);
             }
        } else if(v.getTag().toString().equals("2")) {
             if(!isAlarmOpen) {
                 isMenuOpen = false;
                 if (login_status.equals("0")) {
                     String url = getResources().getString(R.string.app_url_head) + "ralvifen/community/login.do";
                     binding.webView.loadUrl(url);
                 } else {
                     // When logged in, meaning any value but "0", the page's logout constructor
                     // runs through evaluateJavascript instead of a page load; the empty callback
                     // discards the result.
                     binding.webView.post(new Runnable() {
                         @Override
                         public void run() {
                             binding.webView.evaluateJavascript("javascript:new logout();", new ValueCallback<String>() {
                                 @Override
                                 public void onReceiveValue(String s) {

                                 }
                             });
                         }
                     });
                 }
             }
        } else if(v.getTag().toString().equals("3")) {
             if(!isAlarmOpen) {
                 isMenuOpen = false;
                 String url = getResources().getString(R.string.app_url_head) + "/mypage/intro.do";
                 binding.webView.loadUrl(url);
             }
        } else if(v.getTag().toString().equals("4")) {
             if(!isAlarmOpen) {
                 if(!isMenuOpen) {
                     // After 300 ms, two script URLs add or remove the is_active class on the
                     // header and menu parts and fix or free the body. isMenuOpen flips only when
                     // that runs, so settIcon("") below still sees the old state.
                     new Handler().postDelayed(() -> {
                         binding.webView.loadUrl("javascript:$('.header, .gnb, .mnb_btnClose, .mnb_btnMenu, .btn_mobile_menu_box').addClass('is_active');");
                         binding.webView.loadUrl("javascript:$('body').css({'position' : 'fixed'});");
                         isMenuOpen = true;
                     }, 300);
                 } else {
                     new Handler().postDelayed(() -> {
                         binding.webView.loadUrl("javascript:$('.header, .gnb, .mnb_btnClose, .mnb_btnMenu, .btn_mobile_menu_box').removeClass('is_active');");
                         binding.webView.loadUrl("javascript:$('body').removeAttr('style');");
                         isMenuOpen = false;
                     }, 300);
                 }
                 settIcon("");
             }
        } else if(v.getTag().toString().equals("5")) {
             isMenuOpen = false;
             alarmPop();
        }
    }

    /**
     * Chrome client for the main WebView: it opens script popups as child WebViews, logs console
     * output, shows JS alerts and confirms as native dialogs, and routes file inputs to the
     * gallery picker.
     */
    private class CWebChromeClient extends WebChromeClient {
        /**
         * Builds a full-size transparent popup WebView, hands it to the page through the
         * WebViewTransport in resultMsg, and layers it over the main WebView as a child view.
         * Returning true tells the WebView that a window was supplied.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(MainActivity.this);
            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            newView = new WebView(MainActivity.this);
            newView.getSettings().setJavaScriptEnabled(true);
            newView.getSettings().setSupportZoom(true);
            newView.getSettings().setSupportMultipleWindows(true);
            newView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            newView.getSettings().setDomStorageEnabled(true);
            newView.getSettings().setLoadWithOverviewMode(true);
            newView.getSettings().setAllowContentAccess(true);
            newView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            newView.getSettings().setDisplayZoomControls(false);

            newView.clearHistory();
            newView.clearCache(true);
            newView.setWebViewClient(new WebViewClient());
            newView.setBackgroundColor(Color.TRANSPARENT);
            newView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            newView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            newView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            newView.getSettings().setTextZoom(100);
            newView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));


            // The transport must be filled and the message sent, or the page's window.open gets no
            // window to load into.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();
            // Scrolls the main page to its top before the popup is added over it.
            view.scrollTo(0,0);

            view.addView(newView);

            // Replaces the plain client set above. The listed login URLs stay inside the popup,
            // and intent: URLs go through the same app-or-store logic as checkUrl. Every other URL
            // opens externally, and the popup is removed.
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("https://accounts.kakao.com/login")
                     || url.startsWith("https://kauth.kakao.com/oauth/authorize")
                     || url.startsWith("https://www.thinkcontest.com/thinkgood/user/auth/kakao/")) {
                        return false;
                    }
                    if (url.startsWith("intent:")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                                startActivity(intent);
                            } else {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                startActivity(marketIntent);
                            }
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    binding.webView.removeView(newView);
                    return true;
                }
            });

            // When the popup's script closes its window, the popup view is taken off the main
            // WebView.
            newView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    binding.webView.removeView(newView);
                }
            });
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.e("JS_console", consoleMessage.message()+"\n"+consoleMessage.messageLevel()+"\n"+consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Returning true means the app shows the alert itself. The dialog is not cancelable, so
         * its OK button is the way to close it, and that button calls result.confirm, which
         * releases the page's waiting script.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * Uses the same pattern with two buttons: OK confirms and Cancel cancels, so the page's
         * confirm() returns true or false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            String confirm_title = getResources().getString(R.string.confirm_title);
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(confirm_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> result.cancel())
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * Only one upload can be pending, so an older Lollipop callback is answered with null
         * before the new one is kept, which closes the earlier request. The picker always opens
         * the gallery, whatever capture the page asked for.
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
            }

            filePathCallbackLollipop = filePathCallback;

            fileChooserParams.isCaptureEnabled();
            // 항상 갤러리에서 선택
            runCamera(false);
            return true;
        }
    }

    /**
     * Close button of the inbox panel; alarmPop toggles, so this shuts the panel when it is open.
     */
    public void goClose(View v) {
        alarmPop();
    }

    /**
     * Opens one inbox message in the detail area. The row's tag is "id|gourl", e.g.
     * "7|/notice.do", which splits into id 7 and the path; the whole tag is copied to the delete
     * and go buttons for goDelete and goLink. The row is marked read both on screen and in
     * MyMessage, and the badge is recounted.
     */
    public void viewAlarm(View v) {
        binding.viewArea.findViewById(R.id.image_v).setVisibility(View.GONE);
        VolleySingleton volleySingleton = VolleySingleton.getInstance(this);
        ImageLoader imageLoader = VolleySingleton.getImageLoader();
        NetworkImageView networkImageView = binding.viewArea.findViewById(R.id.image_v);
        // Clearing the image URL and hiding the image first keeps a previous message's picture
        // from showing when this one has none.
        networkImageView.setImageUrl("", imageLoader);

        v.findViewById(R.id.read_y).setVisibility(View.VISIBLE);
        v.findViewById(R.id.read_n).setVisibility(View.GONE);

        binding.viewArea.findViewById(R.id.btn_del).setTag(v.getTag().toString());
        binding.viewArea.findViewById(R.id.btn_go).setTag(v.getTag().toString());
        String[] ids = v.getTag().toString().split("\\|");

        MyMessage message = new MyMessage(MainActivity.this);
        ArrayList<MyMessageList> myMessageList = message.select_v(Integer.parseInt(ids[0]));
        for(MyMessageList m : myMessageList) {
            // sdate holds epoch milliseconds as text, as SimpleReceiver stores it, and is
            // formatted here down to minutes.
            String strCurrentDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(m.sdate)));
            binding.txtTitleV.setText(m.title);
            binding.txtContentsV.setText(m.comment);
            binding.txtDateV.setText(strCurrentDate);

            // btnGo is hidden when gourl is empty. Such a tag, "7|", splits to just {"7"}, so
            // goLink is reached only when a second part exists.
            if(m.gourl.equals("")) binding.btnGo.setVisibility(View.GONE);
            else binding.btnGo.setVisibility(View.VISIBLE);
            if(!m.image.equals("")) {
                binding.viewArea.findViewById(R.id.image_v).setVisibility(View.VISIBLE);
                networkImageView.setImageUrl(m.image, imageLoader);
            }
        }

        // Marks the stored message read; settBadgeRefresh below then recounts, so the badge drops
        // by one when the message was unread.
        message.update_yn(Integer.parseInt(ids[0]));

        binding.listArea.setVisibility(View.GONE);
        binding.viewArea.setVisibility(View.VISIBLE);

        binding.headArrow.setVisibility(View.VISIBLE);
        binding.headTxt.setVisibility(View.GONE);
        binding.headTxtV.setVisibility(View.VISIBLE);

        settBadgeRefresh();
    }

    /**
     * Returns from the detail view to the list and restores the list header. The list is not
     * rebuilt, so its read marks stay as viewAlarm left them.
     */
    public void goBack(View v) {
        binding.listArea.setVisibility(View.VISIBLE);
        binding.viewArea.setVisibility(View.GONE);

        binding.headArrow.setVisibility(View.GONE);
        binding.headTxt.setVisibility(View.VISIBLE);
        binding.headTxtV.setVisibility(View.GONE);
    }

    /**
     * Deletes the message whose id leads the tag, switches back to the list, rebuilds every row
     * from MyMessage and then recounts the badge. An empty id does nothing.
     */
    public void goDelete(View v) {
        String[] ids = v.getTag().toString().split("\\|");
        if(!ids[0].equals("")){
            MyMessage message = new MyMessage(MainActivity.this);
            message.delete(Integer.parseInt(ids[0]));

            binding.listArea.setVisibility(View.VISIBLE);
            binding.viewArea.setVisibility(View.GONE);
            binding.headArrow.setVisibility(View.GONE);
            binding.headTxt.setVisibility(View.VISIBLE);
            binding.headTxtV.setVisibility(View.GONE);

            binding.scrollArea.removeAllViews();

            ArrayList<MyMessageList> myMessageList = message.select();
            for(MyMessageList m : myMessageList) {
                String strCurrentDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(m.sdate)));

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                        (LAYOUT_INFLATER_SERVICE);
                final View customView = layoutInflater.inflate(R.layout.item_alarm, binding.scrollArea, false);

                ((TextView) customView.findViewById(R.id.txt_title)).setText(m.title);
                ((TextView) customView.findViewById(R.id.txt_contents)).setText(m.comment);
                ((TextView) customView.findViewById(R.id.txt_date)).setText(strCurrentDate);
                // Rows carry the same "id|gourl" tag as in alarmPop, so tapping one opens
                // viewAlarm.
                customView.setTag(m.id + "|" + m.gourl);
                customView.setOnClickListener(view -> viewAlarm(view));
                binding.scrollArea.addView(customView);
            }

            settBadgeRefresh();
        }
    }

    /**
     * Leaves the detail view, closes the inbox through alarmPop and loads the message's path with
     * goUrl; an empty path does nothing.
     */
    public void goLink(View v) {
        String[] ids = v.getTag().toString().split("\\|");
        if(!ids[1].equals("")){
            binding.listArea.setVisibility(View.VISIBLE);
            binding.viewArea.setVisibility(View.GONE);
            binding.headArrow.setVisibility(View.GONE);
            binding.headTxt.setVisibility(View.VISIBLE);
            binding.headTxtV.setVisibility(View.GONE);
            alarmPop();
            goUrl(ids[1]);
        }
    }

    /**
     * Toggles the inbox panel. Opening rebuilds all rows from MyMessage, with read_yn "Y" or "N"
     * choosing which read marker shows, then lights button 5 and sets isAlarmOpen. Closing hides
     * the panel and turns button 5 off. Rows with another read_yn value keep the layout's default
     * markers.
     */
    private void alarmPop() {
        if(!isAlarmOpen) {
            MyMessage message = new MyMessage(MainActivity.this);
            ArrayList<MyMessageList> myMessageList = message.select();

            // Existing rows are cleared first, so reopening the panel does not duplicate them.
            binding.scrollArea.removeAllViews();
            for(MyMessageList m : myMessageList) {
                String strCurrentDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(m.sdate)));

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                        (LAYOUT_INFLATER_SERVICE);
                final View customView = layoutInflater.inflate(R.layout.item_alarm, binding.scrollArea, false);

                ((TextView) customView.findViewById(R.id.txt_title)).setText(m.title);
                ((TextView) customView.findViewById(R.id.txt_contents)).setText(m.comment);
                ((TextView) customView.findViewById(R.id.txt_date)).setText(strCurrentDate);
                customView.setTag(m.id + "|" + m.gourl);
                customView.setOnClickListener(view -> viewAlarm(view));

                if(m.read_yn.equals("Y")) {
                    customView.findViewById(R.id.read_y).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.read_n).setVisibility(View.GONE);
                } else if(m.read_yn.equals("N")) {
                    customView.findViewById(R.id.read_n).setVisibility(View.VISIBLE);
                    customView.findViewById(R.id.read_y).setVisibility(View.GONE);
                }

                binding.scrollArea.addView(customView);
            }

            binding.alarmBox.setVisibility(View.VISIBLE);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_on);
            isAlarmOpen = true;
        } else {
            binding.alarmBox.setVisibility(View.GONE);
            binding.bBtn5.setImageResource(R.drawable.ico_f_menu05_off);
            isAlarmOpen = false;
        }
    }

    // ======================== 카메라 ========================
    private void runCamera(boolean isCapture) {
        // false opens a chooser over the gallery image picker. true starts the camera app with a
        // FileProvider URI for fromApp.jpg in internal storage and saves that URI in
        // cameraImageUri. Both report back under FILECHOOSER_LOLLIPOP_REQ_CODE.
        if(!isCapture) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(Intent.createChooser(intent, "사진 가져올 방법을 선택하세요."), FILECHOOSER_LOLLIPOP_REQ_CODE);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File photoFile = new File(this.getFilesDir(), "fromApp.jpg");
            getApplicationContext().getPackageName();
            cameraImageUri = FileProvider.getUriForFile(
                    this, "com.karumi.dexter", photoFile);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            startActivityForResult(cameraIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);
        }
    }
    /**
     * Completes the pending WebView upload callback. For the Lollipop code, an OK result with no
     * data, as after a camera capture, is given cameraImageUri, and parseResult turns the intent
     * into the Uri array. A result that is not OK answers both callbacks with null, which frees
     * the page's file input.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 카메라
        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if (filePathCallbackNormal == null) return;
                // The single-Uri callback gets the returned data, or null when no intent came
                // back.
                Uri result = (intent == null) ? null : intent.getData();
                filePathCallbackNormal.onReceiveValue(result);
                filePathCallbackNormal = null;
            }
        }else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                if(filePathCallbackLollipop == null) return;
                if(intent == null) {
                    // 결과가 넘어오지 않았고, 카메라 객체가 넘어왔다면
                    intent = new Intent();
                }
                if (intent.getData() == null) {
                    intent.setData(cameraImageUri);
                }
                filePathCallbackLollipop.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                );
                filePathCallbackLollipop = null;
            } else {
                if(filePathCallbackLollipop!=null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                    filePathCallbackLollipop = null;
                }
                if(filePathCallbackNormal!=null) {
                    filePathCallbackNormal.onReceiveValue(null);
                    filePathCallbackNormal = null;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // ======================== 자바스크립타와 안드로이드 호출 ========================
    private class AndroidBridge {
        /**
         * Page script calls these methods on a WebView background thread, so each one moves to the
         * UI thread with runOnUiThread before touching the WebView or views. regRational receives
         * the user's id, phone and name and registers only while the current page is under
         * app_url_head.
         */
        @JavascriptInterface
        public void regRational(final String id, final String phone, final String name) { // 푸시 등록
            runOnUiThread(() -> {
                if (isPortalPage()) regMileDor(id, phone, name);
            });
        }

        /**
         * Unregisters push only when called from a page under app_url_head.
         */
        @JavascriptInterface
        public void unRegRational() { // 푸시 제거
            runOnUiThread(() -> {
                if (isPortalPage()) UnRegMileDor();
            });
        }

        /**
         * Stores the page's login state. "0" lights button 2 only on the login page, "1" shows the
         * logged-in icon, and any other value is stored without changing the icon.
         */
        @JavascriptInterface
        public void setStatus(final String status) { // 로그인 상태바꾸기
            runOnUiThread(() -> {
                login_status = status;
                if(status.equals("0")) {
                    if(currentUrl.contains("ralvifen/community/login.do")) {
                        binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_on);
                    } else {
                        binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_off);
                    }
                } else if(status.equals("1")) {
                    binding.bBtn2.setImageResource(R.drawable.ico_f_menu02_1_off);
                }
            });
        }

        // 포털 페이지만 푸시 등록과 제거를 부를 수 있다
        private boolean isPortalPage() {
            // getUrl can be null before anything loads, which counts as not a portal page; the
            // check is a plain prefix match on the app_url_head string.
            String url = binding.webView.getUrl();
            return url != null && url.startsWith(getResources().getString(R.string.app_url_head));
        }
    }

    /**
     * Saves the phone number and fetches the FCM token asynchronously. Once the token arrives, it
     * is given to MinervaManager, a result listener is installed and registerDevice is called. A
     * failed token fetch is logged and shown in a toast, and nothing is registered.
     */
    private void regMileDor(final String id, final String phone, final String name) {
        mPhoneNumber = phone;
        pref.put("mPhoneNumber", phone);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e("@@@@", "Fetching FCM registration token failed", task.getException());
                        Toast.makeText(MainActivity.this, "FCM Token fetch fail", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String token = task.getResult();

                    MinervaManager mm = MinervaManager.getInstance();
                    mm.setDeviceToken(token);

                    mm.setRegisterResultListener(new DeviceRegisterResultListener() {
                        @Override
                        public void onRegisterResult(int resultCode, String resultMessage, String deviceRegId) {
                            String msg = resultMessage + "registration id : " + deviceRegId;
                            // Both a fresh registration and an already registered device store the
                            // returned id, then post the user to the server on a worker thread;
                            // saveUser reads mDeviceRegId, so the field is set first.
                            if (resultCode == Result.RESULT_OK) { // 등록 성공
                                mDeviceRegId = deviceRegId;
                                pref.put("mDeviceRegId", deviceRegId);
                                new Thread(() -> {
                                    saveUser(id, phone, name); // 서버에 저장하기
                                }).start();
                            } else if (resultCode == Result.RESULT_DEVICE_ALREADY_REGISTERED)
                            {
                                // 이미 등록된 경우 서버에서 토큰 값을 다시 내려 받아서 앱에 저장한다.
                                mDeviceRegId = deviceRegId;
                                pref.put("mDeviceRegId", deviceRegId);
                                new Thread(() -> {
                                    saveUser(id, phone, name); // 서버에 저장하기
                                }).start();
                            } else {
                                Toast.makeText(MainActivity.this, resultMessage + " : " + resultMessage, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onUnregisterResult(int resultCode, String deviceRegId) {
                            Log.e(TAG, "onUnregisterResult(resultCode: " + resultCode + ", deviceRegId: " + deviceRegId + ")");
                        }
                    });

                    // 서비스 코드가 필요하다.
                    mm.registerDevice(api_server_ip, "YOUR_SERVICE_CODE", phone);

                });
    }

    /**
     * Unregisters from MinervaManager and, on a worker thread, asks the server to delete the user
     * for mPhoneNumber. The two calls run independently, and mPhoneNumber is null if no number was
     * ever stored.
     */
    private void UnRegMileDor() {
        MinervaManager mm = MinervaManager.getInstance();
        mm.unregisterDevice("YOUR_SERVICE_CODE");
        new Thread(() -> {
            deleteUser(mPhoneNumber); // 서버에서 삭제하기
        }).start();
    }

    /**
     * Sends the installApp JSON body, with the device registration id, phone, user id and name, to
     * the push server and logs the reply. It must run off the main thread, where network calls
     * throw NetworkOnMainThreadException.
     */
    private void saveUser(final String id, final String phone, final String name){
        String urlAddress = api_server+"/pushApp/installApp";
        try {
            URL url = new URL(urlAddress);
            //create http connection object
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("cId", 303);
            jsonObject.accumulate("aId", "YOUR_APP_ID");
            jsonObject.accumulate("dt", 1);
            jsonObject.accumulate("dRId", mDeviceRegId);
            jsonObject.accumulate("pn", phone);
            jsonObject.accumulate("auId", id);
            jsonObject.accumulate("n", name);

            String json = jsonObject.toString();

            //set http POST parameter
            con.setRequestProperty("Accept","application/json");
            con.setRequestProperty("Content-type", "application/json");
            // setDoOutput(true) together with writing to getOutputStream switches the request from
            // the default GET to POST.
            con.setDoOutput(true);
            con.setDoInput(true);
            OutputStream os= con.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));

            os.flush();
            os.close();

            try {
                // Reading the input stream completes the request and waits for the reply. An error
                // status makes getInputStream throw IOException, which is only printed, and the
                // connection is closed either way.
                InputStream inputStream = con.getInputStream();
                String result = (inputStream != null) ? convertInputStreamToString(inputStream) : "Did not work!";
                Log.e("@@@@", result);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("InputStream", e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same request shape as saveUser but sends the unregUser body with only the phone
     * number; failures are printed and not retried.
     */
    private void deleteUser(final String phone){
        String urlAddress = api_server+"/pushApp/unregUser";
        try {
            URL url = new URL(urlAddress);
            //create http connection object
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("cId", 305);
            jsonObject.accumulate("aId", "YOUR_APP_ID");
            jsonObject.accumulate("pn", phone);

            String json = jsonObject.toString();

            //set http POST parameter
            con.setRequestProperty("Accept","application/json");
            con.setRequestProperty("Content-type", "application/json");
            con.setDoOutput(true);
            con.setDoInput(true);
            OutputStream os= con.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));

            os.flush();
            os.close();

            try {
                InputStream inputStream = con.getInputStream();
                String result = (inputStream != null) ? convertInputStreamToString(inputStream) : "Did not work!";
                Log.e("@@@@", result);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("InputStream", e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole stream line by line with the default charset and ends every line with a
     * newline; for example, "a\r\nb" becomes "a\nb\n". The stream is closed in finally, and a read
     * error returns what was read so far.
     */
    private static String convertInputStreamToString(InputStream inputStream){
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result.append(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Cleared in onCreate when the background preference is "Y"; while it is false, SimpleReceiver
     * neither stores messages nor posts notifications.
     */
    public boolean isNotification = true;

    /**
     * Downloads and decodes an image, returning null on IOException; BitmapFactory also returns
     * null for data it cannot decode. This is blocking network I/O, so it is reached only from the
     * worker thread that runs sendNotification.
     */
    private static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts a system notification for a stored message and runs on a worker thread, because the
     * image branch downloads bitmaps. Tapping the notification reopens this activity with gubun
     * and max_id, which onCreate uses to open the path and mark the message read.
     */
    private void sendNotification(final String title, final String contents, final String gubun, final int max_id, final String image) {
        // 백그라운드 푸시 상태 초기화
        pref.put("background", "N");

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("gubun", gubun);
        intent.putExtra("max_id", String.valueOf(max_id));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int mFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
        // Using max_id as the request code gives each message its own PendingIntent, so one
        // message's extras do not replace another's; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, max_id, intent, mFlags);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = null;

        // With an image URL, the bitmap serves as both the large icon and the expanded big
        // picture, and bigLargeIcon(null) hides the large icon in the expanded view.
        if(!image.equals("")) { // 이미지 있을경우
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setContentTitle(title)
                            .setContentText(contents)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setLargeIcon(getBitmapFromURL(image))
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(getBitmapFromURL(image))
                                    .bigLargeIcon(null)
                            )
                            .setContentIntent(pendingIntent);
        } else { // 이미지 없을경우
            notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher_round)
                            .setContentTitle(title)
                            .setContentText(contents)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating the channel on every call keeps an existing channel with this id as it is,
            // so repeating the call has no further effect.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    importance);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        // The badge update touches views, so it is posted to the UI thread from this worker
        // thread.
        runOnUiThread(this::settBadgeRefresh);
    }

    // -----------------------------------------------------------------------------------
    // 라티오날오울 메시지 리시버
    class SimpleReceiver extends BroadcastReceiver {
        /**
         * Handles message broadcasts. Index 1 of the array extra is a JSON object with contents,
         * sUrl and image, and index 2 is the title. When isNotification is true, the message is
         * inserted as unread with the current time, its new id is read back with max_id, and the
         * notification is posted on a new thread. A JSONException, such as a missing key, is
         * rethrown as RuntimeException.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            mMsg = intent.getStringArrayExtra(MESSAGE_FROM_MILEDOR_MSG_LISTENER_KEY);
            if(mMsg != null) {
                String firstField = mMsg[0];
                String payload = mMsg[1];
                String contents;
                String gubun;
                String image;
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    contents = jsonObject.getString("contents");
                    gubun = jsonObject.getString("sUrl");
                    image = jsonObject.getString("image");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                String title = mMsg[2];
                String lastField = mMsg[3];

                if(isNotification) {
                    String strCurrentDate = Long.toString(System.currentTimeMillis());

                    MyMessage message = new MyMessage(MainActivity.this);
                    message.insert(title, contents, gubun, image, strCurrentDate, "N");
                    // max_id is read right after the insert to get the new row's id, which becomes
                    // both the PendingIntent request code and the id that onCreate marks read.
                    int max_id = message.max_id();

                    new Thread() {
                        public void run() {
                            sendNotification(title, contents, gubun, max_id, image);
                        }
                    }.start();
                }

            }
            pref.put("background", "N");
        }
    }
}
