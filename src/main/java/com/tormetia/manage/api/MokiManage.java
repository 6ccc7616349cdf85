package com.tormetia.manage.api;

import android.content.Context;

import com.tormetia.aem.data.model.ComplianceReport;

/**
 * The SDK's start for a host app.
 */
public class MokiManage {
    private static MokiManage instance;

    public interface IComplianceReportCallback {
        void reportReceived(ComplianceReport report);
    }

    public static synchronized MokiManage sharedInstance(String apiKey, Context context) {
        if (instance == null) {
            instance = new MokiManage();
        }
        return instance;
    }

    public static MokiManage sharedInstance() {
        return instance;
    }

    public boolean isRegistered() {
        return false;
    }
}
