/*
 * Read-only holder for a list of vulnerability strings and a flag for whether the security app
 * version is current.
 */
package com.tormetia.aem.data.model;

import java.util.ArrayList;

public class Vulnerabilities {

    private ArrayList<String> vulnerabilities;

    private boolean isCurrentSecurityAppVersion;

    public ArrayList<String> getVulnerabilities() {
        return vulnerabilities;
    }

    public boolean isCurrentSecurityAppVersion() {
        return isCurrentSecurityAppVersion;
    }
}
