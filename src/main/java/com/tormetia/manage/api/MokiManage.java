package com.tormetia.manage.api;

import android.content.Context;

import com.tormetia.aem.AEManager;
import com.tormetia.aem.data.model.ComplianceReport;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.model.Device;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.exceptionhandling.CrashReporter;

/**
 * The SDK's start for a host app.
 */
public class MokiManage {
    private static MokiManage instance;

    private final Context context;

    public interface IComplianceReportCallback {
        void reportReceived(ComplianceReport report);
    }

    private MokiManage(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The host app's start: sets up registration and settings with its API key, installs the crash
     * reporter and, on a registered device, starts AEM.
     */
    public static synchronized MokiManage sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            AppRegistration.sharedInstance(apiKey, context);
            MokiASM.sharedInstance(apiKey, context);
            instance = new MokiManage(context);
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context));
            Device device = Device.sharedInstance(context);
            if (device.isRegistered()) {
                AEManager.run(context, device.getTenantHandle(), device.deviceId(context), false);
            }
        }
        return instance;
    }

    public static MokiManage sharedInstance() {
        return instance;
    }

    public boolean isRegistered() {
        return AppRegistration.sharedInstance("", context).isRegistered();
    }
}
