package com.jalrirel.xms.view.sign;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the days the DatePicker decorates, as "yyyy-M-d" strings without zero padding
 * (e.g. "2016-9-5").
 */
public class DPCManager {

    private static DPCManager instance;
    private final Set<String> decorDates = new HashSet<String>();

    public static synchronized DPCManager getInstance() {
        if (instance == null) {
            instance = new DPCManager();
        }
        return instance;
    }

    /**
     * Adds the days to decorate to the ones already set.
     */
    public void setDecorBG(List<String> dates) {
        decorDates.addAll(dates);
    }

    /**
     * Drops every decorated day.
     */
    public void clearnDATE_CACHE() {
        decorDates.clear();
    }

    boolean isDecorated(int year, int month, int day) {
        return decorDates.contains(year + "-" + month + "-" + day);
    }
}
