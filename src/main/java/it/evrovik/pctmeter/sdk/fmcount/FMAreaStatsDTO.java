/*
 * Accumulates how often one area appears among recent decisions, with the earliest and latest
 * detection times. FMCoreManager builds it from the area queue, and FMAreaReport reads it.
 */
package it.evrovik.pctmeter.sdk.fmcount;

public class FMAreaStatsDTO {
    private String areaCode;
    private long tsFirst;
    private long tsLast;
    private int count;

    public FMAreaStatsDTO(String areaCode, long timestampSecond) {
        this.areaCode = areaCode;
        this.tsFirst = timestampSecond;
        this.tsLast = timestampSecond;
        this.count = 1;
    }

    /**
     * Every call adds one to the count, even when the timestamp repeats. Starting at 100, incr(90)
     * moves the first time to 90, and incr(120) then moves the last time to 120.
     */
    public void incr(long timestampSecond) {
        this.count = this.count + 1;
        if (this.tsFirst > timestampSecond) {
            this.tsFirst = timestampSecond;
        } else if (this.tsLast < timestampSecond) {
            this.tsLast = timestampSecond;
        }
    }

    @Override
    public String toString() {
        return this.areaCode + "_#" + this.count + "_" + this.tsFirst + "_" + this.tsLast;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public long getTsFirst() {
        return tsFirst;
    }

    public String tsFirstString() {
        return FMRssiDto.formattedISO8601GMT(this.tsFirst);
    }

    public long getTsLast() {
        return tsLast;
    }

    public String tsLastString() {
        return FMRssiDto.formattedISO8601GMT(this.tsLast);
    }

    public int getCount() {
        return count;
    }

}
