/*
 * Carries one recognition outcome: the chosen VIN, a confidence value, format and check-digit
 * flags, alternative strings for the user, and an error message that only its setter fills.
 * Besides plain getters and setters, two helpers turn the confidence and the flags into display
 * text.
 */
package com.example.vinocr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * VIN 识别结果模型
 */
public class VinResult {
    private String vin;
    private float confidence;
    private boolean isValid;
    private boolean checkDigitValid;
    private List<String> candidates;
    private String errorMessage;

    /**
     * This form starts with an empty candidate list and the five-argument form substitutes one for
     * null, so getCandidates returns null only after setCandidates(null).
     */
    public VinResult(String vin, float confidence, boolean isValid, boolean checkDigitValid) {
        this.vin = vin;
        this.confidence = confidence;
        this.isValid = isValid;
        this.checkDigitValid = checkDigitValid;
        this.candidates = new ArrayList<>();
    }

    public VinResult(String vin, float confidence, boolean isValid, boolean checkDigitValid, List<String> candidates) {
        this.vin = vin;
        this.confidence = confidence;
        this.isValid = isValid;
        this.checkDigitValid = checkDigitValid;
        this.candidates = candidates != null ? candidates : new ArrayList<>();
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public boolean isCheckDigitValid() {
        return checkDigitValid;
    }

    public void setCheckDigitValid(boolean checkDigitValid) {
        this.checkDigitValid = checkDigitValid;
    }

    public List<String> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<String> candidates) {
        this.candidates = candidates;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * 获取置信度百分比字符串
     */
    public String getConfidenceText() {
        // The cast truncates instead of rounding: a confidence of 0.876 shows as 87%.
        int percent = (int)(confidence * 100);
        return percent + "%";
    }

    /**
     * 获取校验信息
     */
    public String getValidationText() {
        StringBuilder sb = new StringBuilder();
        sb.append("格式校验: ");
        sb.append(isValid ? "✓ 通过" : "✗ 无效");
        sb.append("\n");
        sb.append("校验位: ");
        // A false flag shows one combined wrong-or-unknown label, because the result keeps only a
        // single boolean for the check digit.
        sb.append(checkDigitValid ? "✓ 正确" : "✗ 错误/未知");
        return sb.toString();
    }
}
