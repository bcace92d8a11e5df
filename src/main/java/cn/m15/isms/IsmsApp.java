/*
 * Sets up process-wide state when the app process starts. onCreate stores this object as the
 * static instance and sets a main-process flag if a running process is named "cn.m15.isms". It
 * then initializes the session, plus-type, contact, chat, smiley, notification, conversation and
 * API-config singletons in that order, and fetches the telephony service. Other code reaches the
 * object through getInstance to get cached system services, check which activity tops the task
 * stack, or search the installed packages. The static subscriberId and deviceId are filled by
 * getTelephonyManager on its first call, which onCreate makes.
 */
package cn.m15.isms;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.obvira.data.Contact;
import cn.obvira.data.Conversation;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.util.SmileyParser;
import cn.m15.isms.xmpp.IChatManager;

import java.util.List;

public class IsmsApp extends Application {
    public static String subscriberId;
    public static String deviceId;

    private static IsmsApp instance = null;
    private TelephonyManager telephonyManager;
    private PowerManager powerManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls so getInstance returns this application from here on,
        // including while those calls run.
        instance = this;

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        // Stops at the first process with the exact name; if none matches, isMainProcess keeps its
        // false default.
        for (int i = 0; i < processInfos.size(); i++) {
            ActivityManager.RunningAppProcessInfo info = processInfos.get(i);
            if (info.processName.equals("cn.m15.isms")) {
                isMainProcess = true;
                break;
            }
        }
        // Each of these singletons receives this application as its context; reinitData later
        // redoes only Contact and Conversation.
        SessionManager.getInstance().resume(this);
        PlusManager.init(this);
        Contact.init(this);
        IChatManager.init(this);
        SmileyParser.init(this);
        MessagingNotification.init(this);
        Conversation.init(this);
        ApiConfig.init();
        // Called only for its side effect of caching the service and filling subscriberId and
        // deviceId; the return value is dropped.
        getTelephonyManager();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized IsmsApp getInstance() {
        return instance;
    }

    public final void reinitData() {
        Contact.init(this);
        Conversation.init(this);
    }

    public final TelephonyManager getTelephonyManager() {
        // The service and both ids are read once; later calls return the cached manager and do not
        // re-read subscriberId or deviceId.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            subscriberId = telephonyManager.getSubscriberId();
            deviceId = telephonyManager.getDeviceId();
        }

        return telephonyManager;
    }

    public final PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    /**
     * 用于判断当前的前台Activity是否
     * 是iSMS的Activity
     */
    public final boolean isMessagingActivityForeground() {
        final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // Asks for just the top task; an empty list means no foreground activity can be matched,
        // so false is returned.
        List<ActivityManager.RunningTaskInfo> taskLists = activityManager.getRunningTasks(1);
        if (taskLists.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo taskInfo = taskLists.get(0);
        String activityName = taskInfo.topActivity.getClassName();
        Log.d(IsmsApp.TAG, "activityName = " + activityName + " :: description = " + taskInfo.description);

        boolean isForeground = false;
        // The top activity counts as ours when its class is under the activity package (except
        // PopActivity), under preference, maplefetionactivity or moragame myActivity prefixes, or
        // is exactly the phone's InCallScreen; e.g. "cn.m15.isms.activity.PopActivity" gives
        // false.
        if ((activityName.startsWith("cn.m15.isms.activity") && !activityName.equals("cn.m15.isms.activity.PopActivity"))
                || activityName.startsWith("cn.m15.isms.preference")
                || activityName.startsWith("cn.m15.maplefetionactivity")
                || activityName.equals("com.android.phone.InCallScreen") || activityName.startsWith("cn.m15.moragame.myActivity")) {
            isForeground = true;
        }
        return isForeground;
    }

    /**
     * 判断moragame游戏的Activity是否是前台Activity
     */
    public final boolean isMoraGameForeground() {
        final ActivityManager activityManager = (ActivityManager) this.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskLists = activityManager.getRunningTasks(1);
        if (taskLists.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo taskInfo = taskLists.get(0);
        String activityName = taskInfo.topActivity.getClassName();

        boolean isForeground = false;
        // Exact class-name match only, unlike the prefix checks in isMessagingActivityForeground.
        if (activityName.equals("cn.m15.moragame.myActivity")) {
            isForeground = true;
        }

        return isForeground;
    }

    /**
     * 用于判断指定包名的应用程序是否安装在用户当前手机上
     *
     * @param packageName
     * @return boolean
     */
    public final boolean isPackageInstalled(String packageName) {
        boolean isExist = false;

        // Linear scan of every installed package that stops at the first equal name; a null name
        // matches nothing and gives false.
        List<PackageInfo> packageList = getApplicationContext().getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageList.size(); i++) {
            PackageInfo pInfo = packageList.get(i);
            if (pInfo.packageName.equals(packageName)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    private static boolean isMainProcess = false;

    private static final String TAG = "IsmsApp";

}
