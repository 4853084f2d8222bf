/*
 * At application start, initialises MinervaManager with this application and sets a listener that
 * rebroadcasts each received message as an Intent for MainActivity; send results are ignored. A
 * static helper performs a blocking HTTP GET with URL-encoded query parameters and returns the
 * body as one string.
 */
package kr.or.ralvifen;

import android.app.Application;
import android.content.Intent;

import com.miledor.minerva.client.android.MessageListener;
import com.miledor.minerva.client.android.MinervaManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MinervaManager.init(this);
        // 받은 메시지는 MainActivity의 SimpleReceiver로 보낸다
        MinervaManager.getInstance().setMsgListener(new MessageListener() {
            @Override
            public void onMsgReceived(ArrayList<JSONObject> msgs) {
                // One broadcast per message, so a batch of three JSON objects yields three intents
                // in list order.
                for (JSONObject msg : msgs) {
                    Intent intent = new Intent(MainActivity.MESSAGE_FROM_MILEDOR_MSG_LISTENER_ACTION);
                    // Receivers read the four strings by position: sender, data, notification
                    // title, notification body; optString gives "" for a missing field instead of
                    // throwing.
                    intent.putExtra(MainActivity.MESSAGE_FROM_MILEDOR_MSG_LISTENER_KEY, new String[]{
                            msg.optString(MinervaManager.FIELD_MSG_SENDER),
                            msg.optString(MinervaManager.FIELD_MSG_DATA),
                            msg.optString(MinervaManager.FIELD_MSG_NOTI_TITLE),
                            msg.optString(MinervaManager.FIELD_MSG_NOTI_BODY)});
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onSendP2PMsgResult(int resultCode, String msgId, String resultMsg) {
            }

            @Override
            public void onSendUpstreamMsgResult(int resultCode, String msgId, String resultMsg) {
            }
        });
    }

    /**
     * HTTP GET of url with params as its query; "" when the call fails.
     */
    public static String get(String url, Map<String, String> params) {
        try {
            StringBuilder address = new StringBuilder(url);
            for (Map.Entry<String, String> param : params.entrySet()) {
                address.append(address.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(address.toString()).openConnection();
            // readLine strips line breaks, so a multi-line body comes back joined into one line.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
