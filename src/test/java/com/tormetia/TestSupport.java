package com.tormetia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormetia.aem.data.model.Schedule;
import com.tormetia.aem.utils.LocationInfo;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.appregistration.threading.BackgroundThreadQueue;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;
import com.tormetia.manage.api.alerts.AlertManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Shared by the tests: a fresh install for each test, and waiting for the SDK's queued work. */
public final class TestSupport {

    /** Forgets the SDK's shared instances, which outlive a test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{Device.class, LocationInfo.class, Schedule.class,
                AppRegistration.class, MokiASM.class, MokiManage.class, AlertManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the background queue and the main looper until neither has work left from before. */
    public static void drain() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            BackgroundThreadQueue.sharedInstance().enqueue(latch::countDown);
            if (!latch.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("background queue did not drain");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
