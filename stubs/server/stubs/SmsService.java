/*
 * Stand-in for the SMS-code service (a sign-in service, not rebuilt): it makes a code for a phone,
 * which the app's SMS stand-in shows the user as its SMS, and the game server stand-in checks the
 * code at login.
 */
package stubs;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class SmsService {
    /** The countries it sends to, by dial code, with the phone numbers it takes there. */
    private static final Map<String, Pattern> PHONES = new ConcurrentHashMap<>();

    static {
        PHONES.put("86", Pattern.compile("1[34578]\\d{9}"));
        PHONES.put("852", Pattern.compile("\\d{8}"));
        PHONES.put("853", Pattern.compile("\\d{8}"));
        PHONES.put("1", Pattern.compile("\\d{10}"));
        PHONES.put("44", Pattern.compile("\\d{10}"));
    }

    /** A refusal, with the service's status code. */
    public static class Refused extends Exception {
        public final int status;

        Refused(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** The last code sent, by "country/phone". */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    /**
     * Makes a new four-digit code for the phone and returns it.
     */
    public String send(String country, String phone) throws Refused {
        Pattern pattern = PHONES.get(country);
        if (pattern == null) {
            throw new Refused(461, "不支持该国家或地区");
        }
        if (phone == null || !pattern.matcher(phone).matches()) {
            throw new Refused(457, "手机号码格式错误");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(country + "/" + phone, code);
        return code;
    }

    /**
     * Whether the code is the last one sent to the phone.
     */
    public boolean verify(String country, String phone, String code) {
        return code != null && code.equals(codes.get(country + "/" + phone));
    }
}
