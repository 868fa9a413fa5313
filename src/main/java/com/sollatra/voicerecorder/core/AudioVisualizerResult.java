/*
 * Holds the result of amplitude extraction: the duration in seconds, the largest value, the
 * amplitudes as newline-separated text and the error codes as space-separated text. This class has
 * no setters for these fields.
 */
package com.sollatra.voicerecorder.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioVisualizerResult {
    private double duration;
    private String amplitudes;
    private String errors;
    private float max;

    public List<Float> amplitudesAsList() {
        // Parsing stops at the first empty line, so "0.5\n0.7\n" gives [0.5, 0.7].
        if (amplitudes == null || amplitudes.isEmpty())
            return Collections.emptyList();

        String[] amps = amplitudes.split("\n");
        List<Float> list = new ArrayList<>();

        for (String a : amps) {
            if (a.isEmpty())
                break;
            list.add(Float.valueOf(a));
        }
        return list;
    }

    public int getErrorCode() {
        // All space-separated codes are ORed together, so "1 4" gives 5. errors must be non-null,
        // which is the case whenever isSuccess is false.
        String[] split = errors.split(" ");
        if (split.length == 0)
            return 0;
        int code = Integer.parseInt(split[0]);

        for (String s : split) {
            code |= Integer.parseInt(s);
        }
        return code;
    }

    String getAmplitudes() {
        return amplitudes;
    }

    public long getDurationMillis() {
        return (long) (duration * 1000);
    }

    public double getDurationSeconds() {
        return duration;
    }

    public float getMax() {
        return max;
    }

    public boolean isSuccess() {
        return errors == null || errors.isEmpty();
    }
}
