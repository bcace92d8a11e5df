package cn.m15.isms.util;

/**
 * Where the servers are, and the home country's number forms. The servers are read from the system
 * properties isms.api, isms.files, isms.chat.host and isms.chat.port, defaulting to the addresses the code names.
 */
public final class ApiConfig {
    /** Home country code, digits without "+". */
    public static final String COUNTRY_CODE = "86";
    /** International dialling form of the home country code. */
    public static final String COUNTRY_PREFIX = "0086";

    /** The account API (one POST endpoint). */
    public static String apiUrl;
    /** The file server: uploads go to /upload_*, downloads come from /t/ and /m/. */
    public static String filesUrl;
    /** The chat (XMPP) server. */
    public static String chatHost;
    public static int chatPort;

    static {
        init();
    }

    private ApiConfig() {
    }

    public static void init() {
        apiUrl = System.getProperty("isms.api", "http://api.example");
        filesUrl = System.getProperty("isms.files", "http://files.example");
        chatHost = System.getProperty("isms.chat.host", "im.chat.example");
        chatPort = Integer.parseInt(System.getProperty("isms.chat.port", "5222"));
    }

    /** The chat roster's name for a phone number: country code, a dot, the national number. */
    public static String normalizePhone(String phone) {
        return COUNTRY_CODE + "." + NumberUtils.stripCountryCode(phone);
    }

    /** The phone-book upload form of a number: the number as it is. */
    public static String encode(String number) {
        return number;
    }
}
