/*
 * Scores the areas seen in one evaluation pass by summing a weighted signal strength for each
 * beacon, then picks the area with the highest total. A fresh instance is filled through append
 * and then read through currentArea or report.
 */
package it.evrovik.pctmeter.sdk.fmcount;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FMAreaEvaluator {
    /**
     * Running score for each area code.
     */
    Map<String, Double> detected = new HashMap<>();

    public FMAreaEvaluator() {
    }

    /**
     * Maps RSSI from -128..0 dBm onto 0..128, so a stronger signal scores higher. For example, -70
     * scores 58, while -128 or lower, and 0 or above, score 0.
     */
    private Double evalRssi(long rssi) {
        Double eval = 0d;
        if (rssi <= -128) {
            return eval;
        }
        if (rssi >= 0) {
            return eval;
        }
        return rssi + 128d;
    }

    /**
     * Returns null when nothing was appended. Because only a strictly higher total replaces the
     * leader, a tie is won by whichever area HashMap iteration reaches first. An area scoring 0
     * still wins if it is the only one.
     */
    String currentArea() {
        String area = null;
        Double maxRssi = 0d;
        for (Map.Entry<String, Double> ent : detected.entrySet()) {
            if (area == null) {
                area = ent.getKey();
                maxRssi = ent.getValue();
            } else {
                if (maxRssi < ent.getValue()) {
                    area = ent.getKey();
                    maxRssi = ent.getValue();
                }
            }
        }

        return area;
    }

    /**
     * Lists areas in ascending code order as "code:score", with no separator between entries.
     */
    String report() {
        String[] areas = detected.keySet().toArray(new String[detected.size()]);
        Arrays.sort(areas, (a, b) -> a.compareTo(b));
        String reportS = "";
        for (String s : areas) {
            reportS += s + ":" + detected.get(s);
        }
        return reportS;
    }

    /**
     * Adds the beacon's score, its evaluated RSSI times its configured weight, to its area's
     * total. For example, -70 dBm at weight 0.5 adds 29.
     */
    void append(FMBeaconDto dto) {
        Double dbm = this.evalRssi(dto.getRssiLong());
        Double rssi = dbm * dto.getRssiWeight();
        String area = dto.getAreaCode();
        Double lastRssi = detected.get(area);
        if (lastRssi != null) {
            detected.put(area, lastRssi + rssi);
        } else {
            detected.put(area, rssi);
        }
    }

}
