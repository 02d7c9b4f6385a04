/*
 * One VIN string seen across live camera frames: how often and between which wall-clock times it
 * was seen. VinRecognitionProcessor confirms a candidate from its count and duration.
 */
package com.example.vinocr.model;

/**
 * VIN 候选（实时扫描中累计的识别结果）
 */
public class VinCandidate {
    private String vin;
    private int count = 1;
    private final long firstSeen;
    private long lastSeen;

    public VinCandidate(String vin, long firstSeen, long lastSeen) {
        this.vin = vin;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * 从首次出现到最近一次出现的时长（毫秒）
     */
    public long getDuration() {
        return lastSeen - firstSeen;
    }
}
