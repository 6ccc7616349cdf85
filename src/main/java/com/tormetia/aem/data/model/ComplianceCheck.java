/*
 * Holds one compliance check result: its key, title, message, status, score and the lists of
 * variables, compliance types and vulnerability types. It has getters only and no constructor or
 * setters, so the fields can only be filled reflectively, for example by Gson or by Java
 * deserialization. @Expose marks each field for a Gson instance that skips fields without the
 * annotation.
 */
package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ComplianceCheck implements Serializable
{
    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 6247628869655262566L;

    @Expose
    private boolean compliant;
    @Expose
    private String key;
    @Expose
    private ArrayList<String> variables;
    @Expose
    private String status;
    @Expose
    private String title;
    @Expose
    private String message;
    @Expose
    private float score;
    @Expose
    private String moreInfo;
    @Expose
    private ArrayList<String> complianceTypes;
    @Expose
    private ArrayList<String> vulnerabilityTypes;

    public boolean isCompliant()
    {
        return compliant;
    }

    public String getKey()
    {
        return key;
    }

    public ArrayList<String> getVariables()
    {
        // Returns the held list itself, not a copy, so changes by the caller alter this check; it
        // is null unless set.
        return variables;
    }

    public String getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public float getScore()
    {
        return score;
    }

    public String getMoreInfo()
    {
        return moreInfo;
    }

    public ArrayList<String> getComplianceTypes()
    {
        return complianceTypes;
    }

    public ArrayList<String> getVulnerabilityTypes()
    {
        return vulnerabilityTypes;
    }
}
