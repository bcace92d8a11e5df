package cn.m15.isms.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 电话号码工具类.
 */
public final class NumberUtils {
    /**
     * 如果指定的号码是带国家代码的, 则去除.
     *
     * @param number
     * @return 去除了国家代码
     */
    public static String stripCountryCode(String number) {
        String countryCode = "+" + ApiConfig.COUNTRY_CODE;
        String countryPrefix = ApiConfig.COUNTRY_PREFIX;
        if (number.startsWith(countryCode)) {
            number = number.substring(countryCode.length());
        } else if (number.startsWith(countryPrefix)) {
            number = number.substring(countryPrefix.length());
        }

        return number;
    }

    /**
     * 如果号码是SIP URI格式(sip:user@host), 则只取user部分.
     *
     * @param number
     * @return number
     */
    public static String stripSipUri(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        if (number.contains("sip:")) {
            number = number.split("@")[0].split(":")[1];
        }

        return number;
    }

    /**
     * Returns the input string with all characters removed except digits.
     *
     * @param str
     *            The input string
     * @return A string containing only the digits
     */
    public static String digitsOnly(String str) {
        StringBuilder ret = new StringBuilder();

        String regex = "[0-9]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        while (m.find()) {
            ret.append(m.group());
        }

        return ret.toString();
    }

    /**
     * 省略号显示
     *
     * @param name
     * @return
     */
    public static String ellipsize(String name) {
        if (name.length() > 14) {
            name = name.substring(0, 14) + "...";
        }
        return name;
    }

    /**
     * 取不包含第一个点．前部分的string 例如：abc.kl.oo 返回kl.oo
     *
     * @param domain
     * @return kl.oo
     */
    public static String removeBeforeDot(String domain) {
        if (domain == null) {
            return null;
        }
        int index = domain.indexOf(".");
        if (index != -1) {
            domain = domain.substring(++index);
        }
        return domain;
    }

}
