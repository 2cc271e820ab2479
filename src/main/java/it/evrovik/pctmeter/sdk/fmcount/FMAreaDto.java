/*
 * Records one area decision with the time it was made, stored as epoch milliseconds and kept in
 * the recent-area queue.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import java.util.Date;
import java.util.Objects;

public class FMAreaDto {
    private String areaCode;
    private long tsDetection;

    public FMAreaDto(String areaCode, Date ts){
        this.areaCode = areaCode;
        // ts must not be null, since its milliseconds are read at once.
        this.tsDetection = ts.getTime();
    }

    /**
     * Two entries are equal when their area codes match, whatever their detection times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        FMAreaDto fmAreaDto = (FMAreaDto) o;

        return Objects.equals(this.areaCode, fmAreaDto.areaCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.areaCode);
    }

    @Override
    public String toString(){
        // Produces area code and millisecond timestamp joined by an underscore.
        return this.areaCode+"_"+this.tsDetection;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public long getTsDetection() {
        return tsDetection;
    }
}
