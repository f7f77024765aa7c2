package com.google.zxing.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class attempts to find finder patterns in a QR Code. Finder patterns are the square markers at three corners of a QR Code.
 * </p>
 */
public class FinderPatternFinder {

    /**
     * The image is stored as given; scans in this class read it and never modify it.
     */
    private final BitMatrix          image;                                 // image being scanned
    /**
     * Candidates are merged in place by handlePossibleCenter and cut down to three by
     * selectBestPatterns. Nothing clears the list, so a second find on the same instance starts
     * with the earlier candidates.
     */
    private final List<FinderPattern> possibleCenters;                      // possible centers found so far
    /**
     * Set only by findRowSkip and never cleared, so once two confirmed centers have been seen no
     * further row skip is computed.
     */
    private boolean                  hasSkipped;                            // true once rows have been skipped
    /**
     * Five counts, one per run; both cross-checks write into this one array.
     */
    private final int[]              crossCheckStateCount;                  // reusable cross-check state counts
    /**
     * May be null; handlePossibleCenter checks it before calling.
     */
    private final ResultPointCallback resultPointCallback;                  // optional result point callback

    public FinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
        this.image = image;
        this.possibleCenters = new ArrayList<FinderPattern>();
        this.crossCheckStateCount = new int[5];
        this.resultPointCallback = resultPointCallback;
    }

    /**
     * Checks vertically through a candidate center for the 1:1:3:1:1 proportions.
     *
     * @return vertical center of the pattern or {@link Float#NaN} if it cannot be verified
     */
    private float crossCheckVertical(int startI, int centerJ, int maxCount, int originalStateCountTotal) {
        // Exclusive bound: valid rows are 0 to maxI - 1.
        int maxI = image.getHeight();

        // This is the shared buffer from getCrossCheckStateCount(), so calling either cross-check
        // again clears counts still in use. Finish with the result before the next cross-check.
        int[] stateCount = getCrossCheckStateCount();

        // image.get(column, row) is true for black, so the column stays centerJ while i walks up.
        int i = startI;
        // The scan starts at startI itself. Reaching the top edge before the center run ends fails
        // the check.
        while (i >= 0 && image.get(centerJ, i)) {
            stateCount[2]++;
            i--;
        }
        if (i < 0) {
            return Float.NaN;
        }
        // Each outer run is capped by maxCount, the row's center run width. A longer run cannot
        // belong to the same pattern.
        while (i >= 0 && !image.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i--;
        }
        if (i < 0 || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        // Reaching the top edge during the outermost run is accepted; only an oversized run fails.
        while (i >= 0 && image.get(centerJ, i) && stateCount[0] <= maxCount) {
            stateCount[0]++;
            i--;
        }
        if (stateCount[0] > maxCount) {
            return Float.NaN;
        }

        // The scan restarts one pixel below startI so that pixel is counted only once in
        // stateCount[2].
        i = startI + 1;
        while (i < maxI && image.get(centerJ, i)) {
            stateCount[2]++;
            i++;
        }
        if (i == maxI) {
            return Float.NaN;
        }
        // Downward runs must stay below maxCount, one pixel tighter than the upward runs, which
        // may equal it.
        while (i < maxI && !image.get(centerJ, i) && stateCount[3] < maxCount) {
            stateCount[3]++;
            i++;
        }
        if (i == maxI || stateCount[3] >= maxCount) {
            return Float.NaN;
        }
        // Running off the bottom edge during the last run is accepted.
        while (i < maxI && image.get(centerJ, i) && stateCount[4] < maxCount) {
            stateCount[4]++;
            i++;
        }
        if (stateCount[4] >= maxCount) {
            return Float.NaN;
        }
        // Sum of both halves of the column, compared below with the row scan's total.
        int stateCountTotalLocal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        // Rejects a vertical total that differs from the row total by 40% or more. For example, a
        // row total of 35 accepts totals 22 to 48.
        if (5 * Math.abs(stateCountTotalLocal - originalStateCountTotal) >= 2 * originalStateCountTotal) {
            return Float.NaN;
        }

        // i has stopped one past the last pixel of stateCount[4], which is the end position
        // centerFromEnd expects.
        return foundPatternCross(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN;
    }

    /**
     * Computes the center of a run of states from the position where it ended.
     */
    private static float centerFromEnd(int[] stateCount, int end) {
        // end is one past the fifth run, so stepping back over runs 4 and 3 and half of run 2
        // lands mid-center. For example, end 50 with counts 6, 2, 2 in the last three runs gives
        // 50 - 2 - 2 - 3 = 43.0.
        return end - stateCount[4] - stateCount[3] - stateCount[2] / 2.0f;
    }

    /**
     * Checks horizontally through a candidate center for the 1:1:3:1:1 proportions.
     *
     * @param startJ
     *            column to start the scan from
     * @param centerI
     *            row of the candidate center, as found by the vertical check
     * @param maxCount
     *            the maximum number of pixels to count in one state
     * @param originalStateCountTotal
     *            the total state count of the row scan
     * @return horizontal center of the pattern or {@link Float#NaN} if it cannot be verified
     */
    private float crossCheckHorizontal(int startJ, int centerI, int maxCount, int originalStateCountTotal) {
        // Exclusive bound: valid columns are 0 to maxJ - 1.
        int maxJ = image.getWidth();

        // Same shared buffer as the vertical check, so it is reset here.
        int[] stateCount = getCrossCheckStateCount();

        // Mirrors crossCheckVertical along row centerI, with the same caps, edge rules and restart
        // one pixel past the start.
        int j = startJ;
        while (j >= 0 && image.get(j, centerI)) {
            stateCount[2]++;
            j--;
        }
        if (j < 0) {
            return Float.NaN;
        }
        while (j >= 0 && !image.get(j, centerI) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            j--;
        }
        if (j < 0 || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (j >= 0 && image.get(j, centerI) && stateCount[0] <= maxCount) {
            stateCount[0]++;
            j--;
        }
        if (stateCount[0] > maxCount) {
            return Float.NaN;
        }

        j = startJ + 1;
        while (j < maxJ && image.get(j, centerI)) {
            stateCount[2]++;
            j++;
        }
        // Reaching the right edge inside the center run fails, as reaching the bottom does in the
        // vertical check.
        if (j == maxJ) {
            return Float.NaN;
        }
        // As in the vertical check, the runs right of the center must stay below maxCount, while
        // those to the left may equal it.
        while (j < maxJ && !image.get(j, centerI) && stateCount[3] < maxCount) {
            stateCount[3]++;
            j++;
        }
        if (j == maxJ || stateCount[3] >= maxCount) {
            return Float.NaN;
        }
        while (j < maxJ && image.get(j, centerI) && stateCount[4] < maxCount) {
            stateCount[4]++;
            j++;
        }
        if (stateCount[4] >= maxCount) {
            return Float.NaN;
        }
        int stateCountTotalLocal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        // Tighter than the vertical check: a 20% difference rejects. For example, a row total of
        // 35 accepts only 29 to 41.
        if (5 * Math.abs(stateCountTotalLocal - originalStateCountTotal) >= originalStateCountTotal) {
            return Float.NaN;
        }

        // j has stopped one past the last pixel of stateCount[4], as centerFromEnd expects.
        return foundPatternCross(stateCount) ? centerFromEnd(stateCount, j) : Float.NaN;
    }

    /**
     * Resets and returns the reusable cross-check state counts.
     */
    private int[] getCrossCheckStateCount() {
        // Zeroing the one array replaces allocation, so every caller gets the same instance.
        crossCheckStateCount[0] = 0;
        crossCheckStateCount[1] = 0;
        crossCheckStateCount[2] = 0;
        crossCheckStateCount[3] = 0;
        crossCheckStateCount[4] = 0;
        return crossCheckStateCount;
    }

    /**
     * @param stateCounts
     *            count of black/white/black/white/black pixels just read
     * @return true if the proportions are close enough to the 1:1:3:1:1 ratios
     */
    protected static boolean foundPatternCross(int[] stateCounts) {
        int totalModuleSize = 0;
        // Only indexes 0 to 4 are read; the array must hold at least five counts.
        for (int length = 5, i = 0; i < length; i++) {
            int count = stateCounts[i];
            // Every run must be non-empty; a zero run means the scan did not cross all five runs.
            if (count == 0) {
                return false;
            }
            // Every count added here is at least 1, so the total is already at least 5 before the
            // test below.
            totalModuleSize += count;
        }
        // Fewer than 7 pixels cannot span the 7 modules of the pattern.
        if (totalModuleSize < 7) {
            return false;
        }
        // Example: counts 2, 2, 6, 2, 2 give total 14, moduleSize 512 and maxVariance 256. Each
        // outer run times 256 must lie strictly within 256 of 512, and the center within 768 of
        // 1536.
        int moduleSize = (totalModuleSize << 8) / 7; // scaled by 256 for precision
        int maxVariance = moduleSize / 2;                                   // Allow less than 50% variance from 1-1-3-1-1 proportions
        // The center run is three modules wide
        return Math.abs(moduleSize - (stateCounts[0] << 8)) < maxVariance && Math.abs(moduleSize - (stateCounts[1] << 8)) < maxVariance
                && Math.abs(3 * moduleSize - (stateCounts[2] << 8)) < 3 * maxVariance && Math.abs(moduleSize - (stateCounts[3] << 8)) < maxVariance
                && Math.abs(moduleSize - (stateCounts[4] << 8)) < maxVariance;
    }

    /**
     * @return number of rows that can be skipped once two confirmed centers are known, or 0
     */
    private int findRowSkip() {
        // A spacing needs at least two candidates.
        if (possibleCenters.size() <= 1) {
            // Zero means no skip; find treats it like any skip not larger than the center run.
            return 0;
        }
        FinderPattern firstConfirmedCenter = null;
        for (FinderPattern center : possibleCenters) {
            if (center.getCount() >= 2) { // confirmed
                if (firstConfirmedCenter == null) {
                    // The first confirmed entry in list order is the reference for the spacing.
                    firstConfirmedCenter = center;
                } else {
                    // Set before returning, so find stops skipping rows and switches to checking
                    // haveMultiplyConfirmedCenters() on later hits.
                    hasSkipped = true;
                    // Half of the getX() difference minus the getY() difference, truncated. For
                    // example, differences 100 and 10 give 45. A negative result is possible and the
                    // caller ignores it.
                    return (int) (Math.abs(firstConfirmedCenter.getX() - center.getX()) - Math.abs(firstConfirmedCenter.getY() - center.getY())) / 2;
                }
            }
        }
        // Only one confirmed candidate: no skip, and hasSkipped is left unchanged.
        return 0;
    }

    /**
     * @return true if at least 3 confirmed centers exist and their module sizes are close to the average
     */
    private boolean haveMultiplyConfirmedCenters() {
        int startSize = possibleCenters.size();
        
        float totalModuleSize = 0.0f;
        int foundSize = 0;
        for (FinderPattern center : possibleCenters) {
            // Candidates seen only once add nothing to the confirmed count or the summed size.
            if (center.getCount() >= 2) {
                foundSize++;
                totalModuleSize += center.getEstimatedModuleSize();
            }
        }
        // Three confirmed candidates are needed; with fewer, false keeps find scanning rows.
        if (foundSize >= 3) {
            float average = totalModuleSize / startSize;

            float total = 0.0f;
            for (FinderPattern center : possibleCenters) {
               // Unconfirmed candidates take part in the deviation too.
               total += Math.abs(center.getEstimatedModuleSize() - average);
            }
            // The deviation is summed over every candidate and may be at most 5% of the summed
            // size. For example, sizes summing to 30 allow 1.5.
            return total <= 0.05f * totalModuleSize;
        }
        return false;
    }

    /**
     * @return the 3 best Patterns from our list of candidates. The Patterns are in no particular order.
     * 
     * @throws NotFoundException
     *             if 3 such Patterns do not exist
     */
    private FinderPattern[] selectBestPatterns() throws NotFoundException {

        // max is fixed before pruning; later checks read possibleCenters.size() again because
        // removal shrinks the list.
        int max = possibleCenters.size();

        // Three corners are required; this exception ends the whole scan.
        if (max < 3) {
            // Couldn't find enough Patterns
            throw NotFoundException.getNotFoundInstance();
        }

        // With exactly three candidates both pruning steps are skipped and all three are returned.
        if (max > 3) {
            float totalModuleSize = 0.0f;
            float square = 0.0f;
            for (FinderPattern center : possibleCenters) {
                float size = center.getEstimatedModuleSize();
                totalModuleSize += size;
                square += size * size;
            }
            
            float startSize = totalModuleSize / max;
            // Population deviation from the mean of squares minus the squared mean. For example,
            // sizes 3, 3, 3, 7 give mean 4 and sqrt(19 - 16), about 1.73.
            float stdDev = (float) Math.sqrt(square / max - startSize * startSize);

            // The pruning loop visits candidates in this sorted order, so the comparator decides
            // which ones are removed before the count falls to three.
            Collections.sort(possibleCenters, new FurthestFromAverageComparator(startSize));

            // For that example the limit is max(0.8, 1.73) = 1.73, so the size 7 is dropped.
            float limit = Math.max(0.2f * startSize, stdDev);

            // Drop candidates whose module size is too far from the average
            for (int i = 0; i < possibleCenters.size() && possibleCenters.size() > 3; i++) {
                FinderPattern pattern = possibleCenters.get(i);
                if (Math.abs(pattern.getEstimatedModuleSize() - startSize) > limit) {
                    // Stepping i back keeps the next element from being skipped. The size > 3 test
                    // stops pruning once three remain.
                    possibleCenters.remove(i);
                    i--;
                }
            }
        }

        // Still more than three when too few sizes lay beyond the limit; the rest are ranked by
        // the second comparator.
        if (possibleCenters.size() > 3) {
            float totalModuleSize = 0.0f;
            for (FinderPattern center : possibleCenters) {
                totalModuleSize += center.getEstimatedModuleSize();
            }

            final float averageModuleSize = totalModuleSize / possibleCenters.size();
            Collections.sort(possibleCenters, new CenterComparator(averageModuleSize));        // Sort according to how close it is to the average
            // Keeps the first three in sorted order and removes the rest in place.
            possibleCenters.subList(3, possibleCenters.size()).clear();
        }

        
        // Exactly three entries remain at this point.
        return new FinderPattern[] { possibleCenters.get(0), possibleCenters.get(1), possibleCenters.get(2) };
    }

    /**
     * Scans the image row by row for finder patterns and returns the three best ones.
     * 
     * @param hints
     *            decoding hints, may be null
     * @throws NotFoundException
     *             if three finder patterns cannot be found
     */
    final FinderPatternInfo find(Map hints) throws NotFoundException {
        // hints may be null; only the presence of the TRY_HARDER key matters, not its value.
        boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
        int maxI = image.getHeight();
        int maxJ = image.getWidth();

        // Number of rows to step between scans; larger images are scanned more sparsely unless trying harder
        int iSkip = (3 * maxI) / 228;
        // For example, maxI 300 gives 900 / 228 = 3 and maxI 1000 gives 13. Any value below 3, or
        // tryHarder, becomes 3.
        if (iSkip < 3 || tryHarder) {
            iSkip = 3;
        }

        boolean done = false;
        // A separate array from crossCheckStateCount: handlePossibleCenter runs both cross-checks,
        // which reset the shared one, while these row counts are still read afterwards.
        int[] stateCount = new int[5];
        // Since iSkip is at least 3 here, the first row scanned is never row 0.
        for (int i = iSkip - 1; i < maxI && !done; i += iSkip) {
            // Get a row of black/white values
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            stateCount[3] = 0;
            stateCount[4] = 0;
            // Index of the run being counted: even states count black, odd states white, and 4 is
            // the last black run.
            int currentState = 0;
            for (int j = 0; j < maxJ; j++) {
                if (image.get(j, i)) {
                    // Black pixel
                    if ((currentState & 1) == 1) { // Counting white pixels
                        // A black pixel after a white run opens the next black run.
                        currentState++;
                    }
                    // Counts the pixel in the current run, whether just opened or continued.
                    stateCount[currentState]++;
                } else { // White pixel
                    if ((currentState & 1) == 0) { // Counting black pixels
                        if (currentState == 4) { // A winner?
                            if (foundPatternCross(stateCount)) { // Yes
                                // j is the first white pixel after run 4, so it is one past the
                                // fifth run.
                                boolean confirmed = handlePossibleCenter(stateCount, i, j);
                                if (confirmed) {
                                    // Once findRowSkip has seen two confirmed centers, each
                                    // further confirmed hit checks whether the scan can stop.
                                    if (hasSkipped) {
                                        done = haveMultiplyConfirmedCenters();
                                    } else {
                                        int rowSkip = findRowSkip();
                                        // Only a skip larger than the last center run moves i, so
                                        // zero or negative skips are ignored.
                                        if (rowSkip > stateCount[2]) {
                                            // Skip rows towards the presumed third center, backing off by
                                            // the size of the last center seen and by the 2-row step
                                            // which is about to be re-added
                                            i += rowSkip - stateCount[2] - 2;
                                            // Ends the j loop so the outer loop continues from the
                                            // new row.
                                            j = maxJ - 1;
                                        }
                                    }
                                    // Clear state to start look again
                                    currentState = 0;
                                    stateCount[0] = 0;
                                    stateCount[1] = 0;
                                    stateCount[2] = 0;
                                    stateCount[3] = 0;
                                    stateCount[4] = 0;
                                    // Start examining every other line. Checking each line turned out to be too
                                    // expensive and didn't improve performance.
                                    iSkip = 2;
                                } else // No, shift counts back by two
                                {
                                    // Keeps the last three runs so a pattern starting at the third
                                    // run is still found. The current pixel opens run 3 with count
                                    // 1.
                                    stateCount[0] = stateCount[2];
                                    stateCount[1] = stateCount[3];
                                    stateCount[2] = stateCount[4];
                                    stateCount[3] = 1;
                                    stateCount[4] = 0;
                                    currentState = 3;
                                }
                            } else { // No, shift counts back by two
                                // Same shift as above, here when the five runs fail the
                                // proportions.
                                stateCount[0] = stateCount[2];
                                stateCount[1] = stateCount[3];
                                stateCount[2] = stateCount[4];
                                stateCount[3] = 1;
                                stateCount[4] = 0;
                                currentState = 3;
                            }
                        } else {
                            // currentState is below 4 here, so the index stays within 0 to 4.
                            stateCount[++currentState]++;
                        }
                    } else { // Counting white pixels
                        stateCount[currentState]++;
                    }
                }
            } // for j=..
            // A row can end inside the last run, so the pending counts are tested with maxJ as the
            // end.
            if (foundPatternCross(stateCount)) {
                boolean confirmed = handlePossibleCenter(stateCount, i, maxJ);
                if (confirmed) {
                    // foundPatternCross(stateCount) rejected empty runs, so this step is at least 1
                    // and the loop still advances.
                    iSkip = stateCount[0];
                    if (hasSkipped) {
                        // Found a third one
                        done = haveMultiplyConfirmedCenters();
                    }
                }
            }
        }

        // selectBestPatterns() throws when fewer than three candidates were collected, even if the
        // scan ended early.
        FinderPattern[] patternInfo = selectBestPatterns();
        // Puts the three patterns into a fixed order within the same array before they are
        // wrapped.
        ResultPoint.orderBestPatterns(patternInfo);

        return new FinderPatternInfo(patternInfo);
    }

    /**
     * Verifies a candidate found on a row scan and records it as a possible center.
     *
     * @return true if the candidate was verified vertically and horizontally
     */
    protected final boolean handlePossibleCenter(int[] stateCount, int i, int j) {
        // Also passed on as the total that each cross-check compares against.
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
        // j is one past the fifth run, as centerFromEnd requires.
        float centerJ = centerFromEnd(stateCount, j);
        // stateCount[2] serves as the per-run cap in both cross-checks.
        float centerI = crossCheckVertical(i, (int) centerJ, stateCount[2], stateCountTotal);
        if (!Float.isNaN(centerI)) {
            // Re-cross check
            centerJ = crossCheckHorizontal((int) centerJ, (int) centerI, stateCount[2], stateCountTotal);
            if (!Float.isNaN(centerJ)) {
                // A pattern spans 7 modules; for example, a total of 35 gives 5.0.
                float estimatedModuleSize = (float) stateCountTotal / 7.0f;
                boolean found = false;
                for (int index = 0; index < possibleCenters.size(); index++) {
                    FinderPattern center = possibleCenters.get(index);
                    // Look for about the same center and module size:
                    if (center.aboutEquals(estimatedModuleSize, centerI, centerJ)) {
                        // Only the first matching entry is replaced, so each hit updates at most
                        // one candidate.
                        possibleCenters.set(index, center.combineEstimate(centerI, centerJ, estimatedModuleSize));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    FinderPattern point = new FinderPattern(centerJ, centerI, estimatedModuleSize);
                    // New entries go last, so list order follows the order in which the scan found
                    // them.
                    possibleCenters.add(point);
                    // The callback is optional and fires only for new candidates, not for merged
                    // ones.
                    if (resultPointCallback != null) {
                        resultPointCallback.foundPossibleResultPoint(point);
                    }
                }
                // True both for a new candidate and for one merged into an existing entry.
                return true;
            }
        }
        // A cross-check failed; possibleCenters is left unchanged.
        return false;
    }

}
