/*
 * A player's statistics at one moment, by factor key, in the units the rank factors use.
 */
package com.selsator.basicstats.api;

import java.util.Map;

public record StatsSnapshot(Map<String, Double> values) {
    public double value(String key) {
        return values.getOrDefault(key, 0D);
    }
}
