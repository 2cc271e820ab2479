/*
 * Holds one area's pad code and coordinates, built from the first beacon configuration seen for
 * that area and used to fill area reports.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import java.util.Objects;

public class FMAreaConfigDto {
    String areaCode;
    String padCode;
    Double lat;
    Double lon;

    /**
     * Arguments come pad first and then area, the reverse of the field order.
     */
    public FMAreaConfigDto(String pad, String area, Double lat, Double lon){
        this.padCode = pad;
        this.areaCode = area;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Hashes on the area code alone, while equality stays the inherited identity check.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.areaCode);
    }

    @Override
    public String toString() {
        return "area:"+this.areaCode+", pad:"+this.padCode+", lat:"+this.lat+", lon:"+this.lon;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getPadCode() {
        return padCode;
    }


    public Double getLat(){
        return this.lat;
    }

    public Double getLon(){
        return this.lon;
    }
}
