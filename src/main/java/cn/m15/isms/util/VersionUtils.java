/*
 * Returns the versionName of the context's own package from PackageManager.
 */
package cn.m15.isms.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class VersionUtils {

    /**
     * 取指定Context所对应的应用程序的版本Name
     *
     * @param context
     * @return versionName String, 取不到时为空字符串
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        // Returned as "" when the lookup throws NameNotFoundException; if the package has no
        // versionName, null is returned instead.
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 取不到时返回空字符串
        }
        return version;
    }

}
