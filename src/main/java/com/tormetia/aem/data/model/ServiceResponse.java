package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The service's answer to an upload request: one upload slot for each file name asked for.
 */
public class ServiceResponse {
    @Expose
    private List<UploadData> uploadData;

    public List<UploadData> getUploadData() {
        return uploadData;
    }

    public static class UploadData {
        @Expose
        private String fileName;
        @Expose
        private String url;
        @Expose
        private String auth;

        public String getUrl() {
            return url;
        }

        public String getAuth() {
            return auth;
        }
    }
}
