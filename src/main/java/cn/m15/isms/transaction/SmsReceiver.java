/*
 * Forwards each broadcast it receives to IsmsService as a service start, adding the broadcast's
 * result code as extra result. A single static partial wake lock is created on first use and is
 * not reference counted. It is acquired before every start and released by finishStartingService,
 * so one release ends any number of starts. Both steps lock on startingServiceSync.
 */
package cn.m15.isms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import cn.m15.isms.service.IsmsService;

/**
 * Hands the send queue's broadcasts (SEND_MESSAGE, MESSAGE_SENT, BOOT_COMPLETED, SERVICE_STATE)
 * to IsmsService with the broadcast's result code as extra "result", keeping the phone awake until
 * the service has handled them (finishStartingService).
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final Object startingServiceSync = new Object();
    /**
     * Not reference counted: however many acquire calls came before, a single release frees it.
     */
    private static PowerManager.WakeLock startingService;
    private static SmsReceiver instance;

    public static synchronized SmsReceiver getInstance() {
        if (instance == null) {
            instance = new SmsReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent is retargeted, keeping its action, data and extras, so the service can
        // tell which broadcast arrived.
        intent.setClass(context, IsmsService.class);
        intent.putExtra("result", getResultCode());
        beginStartingService(context, intent);
    }

    public static void beginStartingService(Context context, Intent intent) {
        synchronized (startingServiceSync) {
            if (startingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                startingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "isms:StartingIsmsService");
                startingService.setReferenceCounted(false);
            }
            startingService.acquire();
            // The lock is taken before the start, so the device cannot sleep between the broadcast
            // and the service running.
            context.startService(intent);
        }
    }

    public static void finishStartingService() {
        synchronized (startingServiceSync) {
            // Calling this with no prior start, or twice, does nothing.
            if (startingService != null && startingService.isHeld()) {
                startingService.release();
            }
        }
    }
}
