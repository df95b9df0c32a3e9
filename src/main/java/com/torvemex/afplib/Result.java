/*
 * Detection result delivered to ISoriListener.onDetected; DetectionReceiver fills every field
 * except historyUrl from broadcast extras.
 */
package com.torvemex.afplib;

public class Result {
    public String title;
    public String subtitle;
    public String url;
    public String mainImage;
    public boolean event;
    public String type;
    public String code;
    public String historyUrl;
}
