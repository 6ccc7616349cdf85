/*
 * Holds a compliance report for one device, with its identity, times, risk score, location,
 * platform and versions, an overall compliant flag, and the list of individual ComplianceCheck
 * results. Like ComplianceCheck, it has getters only and no setters, so it is filled reflectively,
 * and @Expose limits a Gson instance to exactly these fields.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ComplianceReport implements Serializable
{
    private static final long serialVersionUID = -7049846298763722955L;

    @Expose
    private String id;
    /**
     * lastSeen and timestamp are longs, and their unit is set by whoever fills them.
     */
    @Expose
    private long lastSeen;
    @Expose
    private String device;
    @Expose
    private long timestamp;
    @Expose
    private float riskScore;
    @Expose
    private String location;
    @Expose
    private String platform;
    @Expose
    private String osVersion;
    @Expose
    private String appVersion;
    @Expose
    private boolean compliant;
    /**
     * Serializable works through the whole report only because ComplianceCheck is Serializable
     * too.
     */
    @Expose
    private ArrayList<ComplianceCheck> complianceChecks;

    public String getId()
    {
        return id;
    }

    public long getLastSeen()
    {
        return lastSeen;
    }

    public String getDevice()
    {
        return device;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public float getRiskScore()
    {
        return riskScore;
    }

    public String getLocation()
    {
        return location;
    }

    public String getPlatform()
    {
        return platform;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public boolean isCompliant()
    {
        return compliant;
    }

    public ArrayList<ComplianceCheck> getComplianceChecks()
    {
        // Returns the held list itself, so changes by the caller alter the report; it is null
        // unless set.
        return complianceChecks;
    }
}
