/*
 * Describes a detected tablet: ids, model, serial number, logical size and coordinate byte width
 * (default two).
 */
package com.zenvetia.signature.veikk.sdk;

public class TabletContext {
    public String vid;
    public String pid;
    public String model;
    public String sn;
    public int logicWidth;
    public int logicHeight;
    public int pointBytes;

    public TabletContext() {
        pointBytes = 2;
    }
}
