/*
 * Carries the winning area of the recent queue, its pad, its first and last detection times as ISO
 * 8601 GMT strings, its count and its coordinates. It is serialized to JSON through FMJsonTool.
 */
package it.evrovik.pctmeter.sdk.fmcount;

public class FMAreaReport {
    // Short field names are the JSON keys produced by Gson
    private String a;
    private String p;
    private String f;
    private String l;
    private int c;

    private Double lat;
    private Double lon;

    /**
     * Pad and coordinates come from the area configuration, not from the stats object.
     */
    FMAreaReport(FMAreaStatsDTO dto, String pad, Double lat, Double lon) {
        this.a = dto.getAreaCode();
        this.p = pad;
        this.f = "" + dto.tsFirstString();
        this.l = "" + dto.tsLastString();
        this.c = dto.getCount();
        // Gson leaves a null latitude or longitude out of the JSON under its default settings.
        this.lat = lat;
        this.lon = lon;
    }

    public String encode() {
        return FMJsonTool.encode(this);
    }

    @Override
    public String toString() {
        return "A:" + this.a + "_P:" + this.p + "#" + this.c + "_" + this.f + "_" + this.l;
    }

    public String getA() {
        return a;
    }

    public String getP() {
        return p;
    }

    public String getF() {
        return f;
    }

    public String getL() {
        return l;
    }

    public int getC() {
        return c;
    }

    public Double getLat() {
        return this.lat;
    }

    public Double getLon() {
        return this.lon;
    }

}
