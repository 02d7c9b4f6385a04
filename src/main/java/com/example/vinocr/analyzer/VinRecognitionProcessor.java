/*
 * Finds vehicle identification numbers in ML Kit text results, either from one still image or by
 * accumulating sightings across live camera frames. Both entry points walk every block and line
 * and hand each line's text to a three-stage extractor: strip separators, try a strict
 * 17-character pattern, then retry after swapping look-alike characters. The live path keeps a map
 * of candidates that persists between calls. Each frame first drops stale entries, then adds or
 * fuzzily merges the new strings, then picks one entry that passes a confirmation threshold. reset
 * clears that state and the per-frame flag between scanning sessions.
 */
package com.example.vinocr.analyzer;

import android.graphics.Rect;
import android.util.Log;

import com.example.vinocr.model.VinCandidate;
import com.example.vinocr.model.VinResult;
import com.example.vinocr.util.VinValidator;
import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VIN 识别处理器
 * 支持实时帧处理和单次图片处理两种模式
 */
public class VinRecognitionProcessor {
    private static final String TAG = "VinRecognitionProcessor";

    // VIN 正则表达式：17位，不含 I、O、Q
    private static final Pattern VIN_REGEX = Pattern.compile("[A-HJ-NPR-Z0-9]{17}", Pattern.CASE_INSENSITIVE);

    // 安全的字符修正映射（仅用于 OCR 误识别场景）
    private static final Map<Character, Character> SAFE_CORRECTIONS = new HashMap<>();

    static {
        // 安全的相似字符修正（基于形状相似度）
        SAFE_CORRECTIONS.put('O', '0');  // 大写 O -> 数字 0（最常见混淆）
        SAFE_CORRECTIONS.put('o', '0');  // 小写 o -> 数字 0
        SAFE_CORRECTIONS.put('I', '1');  // 大写 I -> 数字 1
        SAFE_CORRECTIONS.put('i', '1');  // 小写 i -> 数字 1
        SAFE_CORRECTIONS.put('Q', '0');  // Q -> 0（形状相似）
        SAFE_CORRECTIONS.put('q', '0');  // 小写 q -> 0
        SAFE_CORRECTIONS.put('l', '1');  // 小写 l -> 数字 1
        SAFE_CORRECTIONS.put('|', '1');  // 竖线 -> 1
    }

    // 宽松的候选提取正则：14-20位字母数字（允许 OCR 错误）
    private static final Pattern POTENTIAL_VIN_REGEX = Pattern.compile("[A-Z0-9IOQ]{14,20}", Pattern.CASE_INSENSITIVE);

    // 稳定性参数
    private static final int MIN_CONFIRM_COUNT = 2;
    /**
     * Wall-clock milliseconds, compared against the candidate's reported duration; a candidate
     * without a valid check digit needs at least MIN_CONFIRM_COUNT sightings and this much
     * duration.
     */
    private static final long MIN_STABLE_DURATION = 300; // 300ms
    /**
     * A candidate last seen more than this long before the start of a live frame is removed, so
     * its count starts over if the VIN shows up again later.
     */
    private static final long CANDIDATE_TIMEOUT = 4000; // 4秒
    /**
     * Only keys of equal length are compared, and every extracted string has 17 characters, so two
     * strings differing in at most two positions always merge, as do strings related by a small
     * shift within two edits.
     */
    private static final int MAX_MERGE_DISTANCE = 2; // Levenshtein 距离
    // 小样本快速通道：校验位验证通过则仅需1次即可确认
    private static final int CHECK_DIGIT_CONFIRM_COUNT = 1;

    // 候选存储
    private final Map<String, VinCandidate> candidates = new HashMap<>();

    // 最近一帧是否有候选
    private volatile boolean lastFrameHadCandidate = false;

    /**
     * 处理实时文本，提取 VIN
     * @param text OCR 识别结果
     * @param roiRect ROI 区域（暂不使用）
     * @return 确认的 VIN 结果，未确认时返回 null
     */
    public VinResult processForRealtime(Text text, Rect roiRect) {
        // 清理过期候选
        cleanupOldCandidates();

        // 提取所有可能的 VIN
        List<String> foundVins = new ArrayList<>();

        // Expired entries were dropped just before this loop. Results from all lines are
        // concatenated in ML Kit order, and the extractor removes repeats only within a line, so a
        // VIN printed on two lines appears twice in foundVins and is counted as two sightings
        // below.
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                foundVins.addAll(extractVinCandidates(line.getText()));
            }
        }

        // 记录本帧是否存在候选
        lastFrameHadCandidate = !foundVins.isEmpty();

        // 如果本帧没有找到任何 VIN，直接返回 null
        if (foundVins.isEmpty()) {
            // The flag was already updated, so an empty frame clears it; stored candidates stay
            // and can still be confirmed on a later frame until they expire.
            return null;
        }

        // 本帧找到了 VIN，登记候选（不立即确认）
        long currentTime = System.currentTimeMillis();

        // Each string either joins an exact key, joins the first stored key within two edits, or
        // becomes a new entry keyed by itself.
        for (String vin : foundVins) {
            // 精确匹配或模糊合并
            VinCandidate candidate = candidates.get(vin);
            if (candidate == null) {
                // 尝试模糊合并
                String mergeKey = findSimilarCandidateKey(vin);
                // The first key within the distance in HashMap iteration order wins, so when
                // several stored keys qualify, which one absorbs the sighting is not fixed.
                if (mergeKey != null) {
                    candidate = candidates.get(mergeKey);
                    // 若已存在相似候选，但本候选校验位更优，则更新其规范化 VIN
                    if (VinValidator.isCheckDigitValid(vin) &&
                            !VinValidator.isCheckDigitValid(candidate.getVin())) {
                        // The map key keeps the first-registered spelling and only the candidate's
                        // VIN changes, so later sightings of the new spelling miss the exact
                        // lookup and reach this entry through the fuzzy match instead.
                        candidate.setVin(vin);
                    }
                }
            }

            if (candidate == null) {
                candidate = new VinCandidate(vin, currentTime, currentTime);
                candidates.put(vin, candidate);
            } else {
                // Merged spellings share one candidate, so their counts and last-seen times are
                // pooled.
                candidate.incrementCount();
                candidate.setLastSeen(currentTime);
            }
        }

    // 确认策略：校验位正确 -> 仅需1次；否则需满足次数门限+时长门限
        VinCandidate bestCandidate = null;
        int bestScore = -1;

        // Every live candidate is evaluated, not only those seen in this frame, so a candidate
        // confirmed earlier is returned again on each frame that yields at least one extracted
        // string.
        for (VinCandidate c : candidates.values()) {
            long duration = c.getDuration();
            boolean checkDigitValid = VinValidator.isCheckDigitValid(c.getVin().toUpperCase());

            boolean meetsThreshold = false;
            if (checkDigitValid) {
                // 快速通道：校验位正确且出现>=1次即可
                meetsThreshold = c.getCount() >= CHECK_DIGIT_CONFIRM_COUNT;
            } else {
                // 传统通道：需要次数与时长同时达标
                meetsThreshold = c.getCount() >= MIN_CONFIRM_COUNT && duration >= MIN_STABLE_DURATION;
            }

            if (meetsThreshold) {
                // The 1000 bonus ranks check-digit-valid candidates first: one seen 3 times scores
                // 1003 and beats an unverified one seen 40 times. Because the comparison is
                // strict, equal scores keep the first candidate in iteration order.
                int score = c.getCount() + (checkDigitValid ? 1000 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    bestCandidate = c;
                }
            }
        }

        // 如果有确认的候选，返回它
        if (bestCandidate != null) {
            String vin = bestCandidate.getVin().toUpperCase();
            boolean isValid = VinValidator.isValidFormat(vin);
            boolean checkDigitValid = VinValidator.isCheckDigitValid(vin);

            Log.d(TAG, "确认 VIN: " + vin +
                " (次数:" + bestCandidate.getCount() +
                ", 时长:" + bestCandidate.getDuration() + "ms" +
                ", 校验位:" + checkDigitValid + ")");

            // 将所有候选 VIN 加入候选列表（供用户参考）
            List<String> allCandidates = new ArrayList<>();
            // The reference list holds every stored candidate's VIN, confirmed or not, in HashMap
            // order and without removing duplicates.
            for (VinCandidate c : candidates.values()) {
                allCandidates.add(c.getVin().toUpperCase());
            }

            return new VinResult(vin, calculateConfidence(bestCandidate.getCount()),
                               isValid, checkDigitValid, allCandidates);
        }

        // 本帧发现了VIN但尚未确认，返回 null
        return null;
    }

    /**
     * 处理单次图片分析结果
     * @param text OCR 识别结果
     * @return 识别的 VIN 结果
     */
    public VinResult processForImage(Text text) {
        // Stateless counterpart of the live path: it neither reads nor changes the candidate map
        // or the frame flag, and it answers from a single image with no confirmation threshold.
        List<String> foundVins = new ArrayList<>();

        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                foundVins.addAll(extractVinCandidates(line.getText()));
            }
        }

        if (foundVins.isEmpty()) {
            return null;
        }

        // 选择第一个找到的 VIN
        String vin = foundVins.get(0).toUpperCase();
        boolean isValid = VinValidator.isValidFormat(vin);
        boolean checkDigitValid = VinValidator.isCheckDigitValid(vin);

        // 提取所有候选
        List<String> allCandidates = new ArrayList<>();
        // Repeats are dropped while first-seen order is kept, so the returned VIN is always the
        // first element of this list.
        for (String foundVin : foundVins) {
            String upperVin = foundVin.toUpperCase();
            if (!allCandidates.contains(upperVin)) {
                allCandidates.add(upperVin);
            }
        }

        // Confidence is a fixed 0.9 here, whatever the two checks report.
        return new VinResult(vin, 0.9f, isValid, checkDigitValid, allCandidates);
    }

    /**
     * 从文本中提取 VIN 候选
     */
    private List<String> extractVinCandidates(String text) {
        List<String> results = new ArrayList<>();

        // 1. 首先尝试原始文本（仅移除空格和常见分隔符）
        String cleanedText = text.replaceAll("[\\s\\-_.]", "");
        // Whitespace, hyphens, underscores and dots are removed first, so "1ABCD 23E4F-G5 06789"
        // joins into one 17-character run. find scans left to right without overlap, so a valid
        // 20-character run yields only its first 17 characters.
        Matcher matcher = VIN_REGEX.matcher(cleanedText);
        while (matcher.find()) {
            String candidate = matcher.group().toUpperCase();
            if (!results.contains(candidate)) {
                results.add(candidate);
            }
        }

        // 如果已找到 VIN，直接返回
        if (!results.isEmpty()) {
            // A line with any strict match skips the later stages entirely.
            return results;
        }

        // 2. 尝试安全的字符修正（仅用于常见OCR错误）
        String correctedText = applySafeCorrections(cleanedText);
        // Each correction maps one character to one character, so length is preserved; a run such
        // as 1ABCD23E4FG5O6789 fails the strict pattern because of the letter O and matches here
        // as 1ABCD23E4FG506789.
        matcher = VIN_REGEX.matcher(correctedText);
        while (matcher.find()) {
            String candidate = matcher.group().toUpperCase();
            if (!results.contains(candidate)) {
                results.add(candidate);
            }
        }

        // 3. 如果仍未找到，尝试从宽松候选中提取17位子串
        if (results.isEmpty()) {
            // The loose pattern runs on the uncorrected text; a run longer than 20 characters is
            // consumed in pieces of at most 20, and pieces shorter than 17 are dropped by the
            // length check below.
            Matcher potentialMatcher = POTENTIAL_VIN_REGEX.matcher(cleanedText);
            while (potentialMatcher.find()) {
                String potential = potentialMatcher.group();
                // 对潜在候选也进行安全修正
                String corrected = applySafeCorrections(potential).toUpperCase();

                // 取前17位
                if (corrected.length() >= 17) {
                    // Only the leading 17 characters of each piece are tried, never other offsets,
                    // and they must pass the validator's format check.
                    String substr = corrected.substring(0, 17);
                    // 验证是否符合 VIN 格式（无 I、O、Q）
                    if (VinValidator.isValidFormat(substr) && !results.contains(substr)) {
                        results.add(substr);
                    }
                }
            }
        }

        return results;
    }

    /**
     * 应用安全的字符修正（仅针对常见OCR混淆）
     */
    private String applySafeCorrections(String text) {
        // Builds a same-length copy in which each character found in SAFE_CORRECTIONS is replaced
        // and every other character passes through.
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            Character corrected = SAFE_CORRECTIONS.get(c);
            sb.append(corrected != null ? corrected : c);
        }
        return sb.toString();
    }

    /**
     * 清理过期候选（超过CANDIDATE_TIMEOUT未见）
     */
    private void cleanupOldCandidates() {
        long now = System.currentTimeMillis();
        // The test is strictly greater than, so an entry last seen exactly 4000 ms ago survives;
        // removeIf on the entry set deletes from the map itself.
        candidates.entrySet().removeIf(entry ->
            (now - entry.getValue().getLastSeen()) > CANDIDATE_TIMEOUT
        );
    }

    /**
     * 计算置信度
     */
    private float calculateConfidence(int count) {
        // 简单线性映射：count=2 -> 0.5, count>=10 -> 1.0
        float confidence = Math.min(count, 10) / 10.0f;
        // Count 7 gives 0.7, counts below 5 are raised to the 0.5 floor, and anything above 10 is
        // capped at 1.0.
        return Math.max(0.5f, Math.min(1.0f, confidence));
    }

    /**
     * 查找相似候选键（合并阈值：<=MAX_MERGE_DISTANCE）
     */
    private String findSimilarCandidateKey(String vin) {
        for (String key : candidates.keySet()) {
            // Keys of a different length are skipped without computing a distance.
            if (key.length() == vin.length()) {
                int distance = levenshtein(key, vin);
                if (distance <= MAX_MERGE_DISTANCE) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * 计算 Levenshtein 编辑距离
     */
    private static int levenshtein(String a, String b) {
        int aLen = a.length();
        int bLen = b.length();

        // Against an empty string, the distance is the other string's length.
        if (aLen == 0) return bLen;
        if (bLen == 0) return aLen;

        int[] prev = new int[bLen + 1];
        int[] curr = new int[bLen + 1];

        for (int j = 0; j <= bLen; j++) {
            prev[j] = j;
        }

        // Two-row dynamic programming: prev holds distances for the first i-1 characters of a, and
        // curr for the first i. After each swap the newest row is in prev, which is why prev[bLen]
        // is returned. Example: ABC against ABD needs one substitution, giving 1.
        for (int i = 1; i <= aLen; i++) {
            curr[0] = i;

            for (int j = 1; j <= bLen; j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1),
                                   prev[j - 1] + cost);
            }

            int[] temp = prev;
            prev = curr;
            curr = temp;
        }

        return prev[bLen];
    }

    /**
     * 获取最近一帧是否存在候选
     */
    public boolean lastFrameHadCandidate() {
        return lastFrameHadCandidate;
    }

    /**
     * 重置处理器
     */
    public void reset() {
        // Clearing the map keeps counts and merges from a previous scan from confirming a VIN in
        // the next one.
        candidates.clear();
        lastFrameHadCandidate = false;
    }
}
