/*
 * Read-only description of a downloadable bundle: location, length, signature, replaced bundle,
 * name and JXE flag.
 */
package com.ibm.osg.smf.smfbd;

public interface BundleDownloadRecord {
    public int getBundleLength();

    public String getBundleURI();

    public String getReplacesURI();

    public String getSignature();

    public String getBundleName();

    public boolean isJXE();
}
