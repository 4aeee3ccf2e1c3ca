// Stand-in for the core news SDK's Plus monitor feature (id 8, com.cyratra.android.monitor), written from its callers.
package com.cyratra.android.monitor;

public class TBPlusFeaturesParams extends TBSdkFeature {

    public static class InitParams {
        private final String publisherName;
        private final String configID;

        public InitParams(String publisherName, String configID) {
            this.publisherName = publisherName;
            this.configID = configID;
        }

        public String getPublisherName() {
            return publisherName;
        }

        public String getConfigID() {
            return configID;
        }
    }

    private final InitParams initParams;
    private final String configUrl;
    private final String langUrl;

    public TBPlusFeaturesParams(InitParams initParams, String configUrl, String langUrl) {
        this.initParams = initParams;
        this.configUrl = configUrl;
        this.langUrl = langUrl;
    }

    public InitParams getInitParams() {
        return initParams;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getLangUrl() {
        return langUrl;
    }
}
