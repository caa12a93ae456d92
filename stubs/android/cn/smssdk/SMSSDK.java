/*
 * Stand-in for the SMS-code service's client library (a sign-in service, not rebuilt).
 * getVerificationCode asks the SMS stand-in of stubs/server (at the host that the setting
 * tournament.stubs names, see the README) for a code for the phone; the code arrives as a toast,
 * the way an SMS would, and the game server stand-in accepts exactly that code at login. What the
 * service refuses comes back through afterEvent as an error.
 */
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    /** Port of the SMS stand-in's HTTP service. */
    public static final int PORT = 9000;

    private static Context context;
    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

    public static void initSDK(Context context, String appKey, String appSecret) {
        SMSSDK.context = context.getApplicationContext();
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * The countries the service sends to, grouped by the first letter of their names: {name,
     * dial code}.
     */
    public static HashMap<Character, ArrayList<String[]>> getGroupedCountryList() {
        HashMap<Character, ArrayList<String[]>> map = new HashMap<>();
        add(map, 'Z', "中国", "86");
        add(map, 'Z', "中国香港", "852");
        add(map, 'Z', "中国澳门", "853");
        add(map, 'M', "美国", "1");
        add(map, 'Y', "英国", "44");
        return map;
    }

    private static void add(HashMap<Character, ArrayList<String[]>> map, char group, String name, String code) {
        if (!map.containsKey(group)) {
            map.put(group, new ArrayList<String[]>());
        }
        map.get(group).add(new String[]{name, code});
    }

    /**
     * Asks the service to send a code to the phone.
     */
    public static void getVerificationCode(final String country, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String host = System.getProperty("tournament.stubs", System.getenv("TOURNAMENT_STUBS"));
                    if (TextUtils.isEmpty(host)) {
                        throw new Exception("{\"status\":600}");
                    }
                    URL url = new URL("http://" + host + ":" + PORT + "/sms/code?country="
                            + URLEncoder.encode(country, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int status = connection.getResponseCode();
                    InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                    JSONObject answer = new JSONObject(read(in));
                    connection.disconnect();
                    if (status != 200) {
                        throw new Exception(answer.toString());
                    }
                    deliver(answer.getString("text"));
                    afterEvent(RESULT_COMPLETE, true);
                } catch (Exception e) {
                    String message = e.getMessage();
                    afterEvent(RESULT_ERROR, new Throwable(message != null && message.startsWith("{") ? message : "{\"status\":600}"));
                }
            }
        }, "SMSSDK").start();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Shows the message as it would arrive by SMS.
     */
    private static void deliver(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void afterEvent(int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
        }
    }
}
