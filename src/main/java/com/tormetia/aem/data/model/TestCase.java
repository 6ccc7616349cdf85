/*
 * Holds one security check's key, status, texts, score and link for display. Passing is judged
 * from the status string, not from the passed field, and equality compares the key and that
 * result.
 */
package com.tormetia.aem.data.model;

public class TestCase {

    private String key;
    private boolean passed;
    private String status;
    private String passedDescription;
    private String failedDescription;
    private double score;
    private String scanMessage;
    private String moreInfo;
    private String scanTitle;
    private boolean failScan;
    private String link;
    private String remedy;

    private int percentage = 0;

    /**
     * A new case is a pass with an empty key, link and descriptions, while scanMessage, moreInfo,
     * scanTitle and remedy start null.
     */
    public TestCase() {
        key = "";
        passed = false;
        failScan = false;
        link = "";
        passedDescription = "";
        failedDescription = "";

        score = 0.0;

        status = "PASS";
    }

    public int getPercentage() {
        return percentage;
    }

    public String getKey() {

        return key;

    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Exact, case-sensitive match on PASS; any other status counts as not passed, and a null
     * status set through setStatus makes this call throw.
     */
    public boolean Passed() {

        return status.equals("PASS");
    }

    public String getPassedDescription() {
        return passedDescription;
    }

    public void setPassedDescription(String passedDescription) {
        this.passedDescription = passedDescription;
    }

    public String getFailedDescription() {
        return failedDescription;
    }

    public void setFailedDescription(String failedDescription) {
        this.failedDescription = failedDescription;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getScanMessage() {
        return scanMessage;
    }

    public void setScanMessage(String scanMessage) {
        this.scanMessage = scanMessage;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public void setMoreInfo(String moreInfo) {
        this.moreInfo = moreInfo;
    }

    /**
     * Two cases are equal when their keys match and their Passed() results match. The unchecked cast
     * throws on any argument that is not a TestCase, and a null argument throws too.
     */
    @Override
    public boolean equals(Object object) {
        TestCase test = (TestCase) object;
        boolean result = false;
        if (test.key.equals(this.key)) {
            result = (test.Passed() == this.Passed());
        }
        return result;
    }


    public boolean isFailScan() {
        return failScan;
    }


    public void setFailScan(boolean failScan) {
        this.failScan = failScan;
    }

    public String getScanTitle() {
        return scanTitle;
    }

    public void setScanTitle(String scanTitle) {
        this.scanTitle = scanTitle;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Changing the status also changes what Passed() and equals return.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemedy() {
        return remedy;
    }

    public void setRemedy(String remedy) {
        this.remedy = remedy;
    }

}
