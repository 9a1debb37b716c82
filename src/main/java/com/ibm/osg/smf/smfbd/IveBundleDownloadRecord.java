package com.ibm.osg.smf.smfbd;

/*
 * This object contains information about a bundle available for download from IVE.
 */
public class IveBundleDownloadRecord implements BundleDownloadRecord {
    private String bundleURI;

    private String signature;

    private String replacesURI;

    private String bundleName;

    private int bundleLength;

    private boolean jxe;

    public IveBundleDownloadRecord(String bundleURI, String signature, String replacesURI, int bundleLength, boolean jxe) {
        this.bundleURI = bundleURI;
        this.signature = signature;
        this.replacesURI = replacesURI;
        this.bundleLength = bundleLength;
        // The name is the text from the second character up to the first '?' or the end, so
        // "/a.jar?v=2" and "/a.jar" give "a.jar".
        int query = bundleURI.indexOf('?');
        this.bundleName = bundleURI.substring(1, query < 0 ? bundleURI.length() : query);
        this.jxe = jxe;
    }

    public int getBundleLength() {
        return this.bundleLength;
    }

    public String getBundleURI() {
        return this.bundleURI;
    }

    public String getReplacesURI() {
        return this.replacesURI;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getBundleName() {
        return this.bundleName;
    }

    public boolean isJXE() {
        return this.jxe;
    }
}
