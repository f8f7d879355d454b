package com.evrador.apps.movilidadandina;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.Duration;

/**
 * WorkManager builds workers itself, so the receiver, context and throttle live in static fields.
 * When the work runs in a new process before start(), the worker's application context and the
 * sticky battery broadcast stand in for them.
 */
public class BatteryWorker extends Worker {
    private static BatteryReceiver battery;
    private static Context context;
    private static long lastSend = 0;
    private static PeriodicWorkRequest workRequest;

    public BatteryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public void sendBattery() {
        long now = System.currentTimeMillis();
        // Sends at most once every 5 minutes (300000 ms), even if the worker runs more often.
        if (lastSend != 0 && now - lastSend < 1000 * 60 * 5) return;
        lastSend = now;
        if (context == null) context = getApplicationContext();
        if (battery == null) battery = new BatteryReceiver();
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) battery.onReceive(context, status);
        // Millivolts become volts with three decimals, e.g. 3850 -> "3.850". The charger is
        // reported as 12 or 0.
        Database.insertEvent(context, "estado_general", "{\"voltaje_bateria\":" + JSONNumber.format(0.001 * battery.voltage, 3) + ",\"voltaje_cargador\":" + (battery.plugged ? "12":"0") + "}");
    }

    @NonNull
    @Override
    public Result doWork() {
        sendBattery();
        return Result.success();
    }

    public static void start(Context c) {
        context = c;
        battery = new BatteryReceiver();
        context.registerReceiver(battery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Repeats every 15 minutes, the shortest period WorkManager allows for periodic work. It
        // replaces the work of an earlier start, which may come from a process since killed.
        workRequest = new PeriodicWorkRequest.Builder(BatteryWorker.class, Duration.ofMinutes(15)).build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniquePeriodicWork(BatteryWorker.class.getName(), ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, workRequest);
    }

    /**
     * Only valid after start(), which sets workRequest and registers the receiver.
     */
    public static void stop(Context context) {
        WorkManager.getInstance(context).cancelWorkById(workRequest.getId());
        context.unregisterReceiver(battery);
    }
}
