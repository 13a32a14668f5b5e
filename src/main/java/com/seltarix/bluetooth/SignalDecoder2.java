/*
 * Decodes bytes carried in a sampled waveform. configure must run first to size the work arrays
 * and set the frame stride. decodeSignal then copies the samples, estimates high, low and middle
 * levels from the 50 most extreme values, and splits the recording into active segments. For each
 * segment it tries three sample selections in turn: the chosen frames are grouped into runs, run
 * lengths become bits, ten-bit groups become bytes in output, and checkFrame accepts or rejects
 * the result. The fields peakIndices, runLengths, output and outLength carry data from one step to
 * the next.
 */
package com.seltarix.bluetooth;

import com.seltarix.crypto.CrcUtil;

public class SignalDecoder2
{

    /**
     * Private copy of the caller's buffer, made by decodeSignal; each frame spans frameStride
     * bytes and only its first channel's sample is read.
     */
    private byte[] samples;
    private byte bytesPerSample;
    private int totalLength;
    private int frameCount;
    /**
     * Bytes per frame, sampleWidth times the channel count; for 16-bit stereo this is 4, so frame
     * i starts at byte 4*i.
     */
    private int frameStride;
    private int sampleCount;
    public int[] sampleValues;
    /**
     * Lengths of runs of consecutive selected frames, filled by groupPeaks and read by decodeBits
     * from startIndex on.
     */
    public int[] runLengths;
    /**
     * Ascending frame indices chosen by the scan step, with peakCount valid entries; configure
     * sizes it, so one scan window can select at most the count given there.
     */
    public int[] peakIndices;
    /**
     * How many extreme values and steps estimateThresholds keeps and averages for each level.
     */
    private static int historySize=  50;
    private int lowLevel;
    private int highLevel;
    public int bitCount;
    /**
     * Decoded bytes, at most maxBytes (400); after a successful checkFrame on an 0xAC frame it
     * starts with the payload.
     */
    public byte[] output;
    public int outLength;
    private static int maxBytes = 400;
    /**
     * configure loads this from its level argument, but estimateThresholds replaces it with the
     * mean of the high and low levels before any scan reads it.
     */
    public int midLevel;

    public int maxHigh;
    public int minWide;
    public int lowStart;
    public int highEnd;
    public int maxWidth;
    public int lowBound;
    public int minPeak;
    /**
     * First run that decodeBits reads; groupPeaks sets it past the last long lead-in run.
     */
    public int startIndex;
    public int runCount;
    public int peakCount ;
    /**
     * Alternating start and end frames of active segments, with room for 2*maxBoundaries+1
     * entries.
     */
    private int[] boundaries;
    int boundaryCount;
    private static int maxBoundaries = 20;
    private int sampleWidth;
    public int sampleRate;
    public int averageDelta;
    public int maxGap;
    private static int defaultGap = 300;
    private static int maxRunWidth = 30;
    private static int minLeadSamples = 20;
    private static int minHighSamples = 15;
    private static int lowStartOffset = 12;
    private static int highEndOffset = 12;
    private static int minPeakWidth = 8;
    private static int minGapWidth = 5;
    private static int minRunLength = 4;
    private static int stepSize = 2;
    /**
     * Maps a signed byte to 0..255, for example -1 to 255 and -128 to 128.
     */
    private int toUnsigned(byte value)
    {
        int i = value;
        if (i < 0) {
            i += 256;
        }
        return i;
    }



    private int abs(int value)
    {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    private void reset(int value) {

    }
    public void release()
    {
    }

    /**
     * Combines two bytes with data[1] as the high byte. Example: {0x34, 0x12} gives 0x1234, which
     * is 4660.
     */
    public int readWord(byte[] data, int width) {
        int i = (0xFF & data[1]) << 8 | 0xFF & data[0];
        i &= 0xFFFFFFFF;
        return i;
    }

    // one-byte samples are unsigned, wider ones are signed 16-bit little-endian
    public int readValue(byte[] data, int width) {
        int i;
        if (width == 1)
        {
            i = toUnsigned(data[0]);
        }
        else
        {
            // Sign extension of data[1] supplies the sign: {0x34, 0x12} gives 4660 and {0xFF,
            // 0xFF} gives -1.
            i = (short)((short)data[1] << 8 | (short)(data[0] & 0xFF));
        }
        return i;
    }

    /**
     * Widens the segment by 300 frames before and 120 after, clamped to the recording. Mode 0
     * keeps frames near the middle level, mode 1 frames at or below it, and mode 2 frames at or
     * above it. Example: segment 100..5000 in a 4000-frame recording gives from 0 and to 3999, and
     * the scan stops before to.
     */
    private void scanSegment(int start, int end, int mode)
    {
        int from = start - 300;
        if (from < 0) {
            from = 0;
        }
        int to = end + 120;
        if (to > frameCount - 1) {
            to = frameCount - 1;
        }
        if ((mode == 1) || (mode == 2)) {
            // Multiplying both sides by -1 flips the comparison, so mode 1 keeps values at or
            // below midLevel.
            int sign = mode == 1 ? -1 : 1;
            scanAboveThreshold(from, to, sign, 0);
        }
        if (mode == 0) {
            scanNearThreshold(from, to);
        }
    }

    private void scanAboveThreshold(int from, int to, int sign, int flags)
    {
        byte[] sampleBytes = new byte[4];
        peakCount = 0;
        int i = from;
        do
        {
            // First and last byte of the first channel's sample; with one-byte samples both reads
            // hit the same byte.
            sampleBytes[0] = samples[(i * frameStride)];
            sampleBytes[1] = samples[(i * frameStride + sampleWidth - 1)];
            int value = readValue(sampleBytes, sampleWidth);
            if (value * sign >= midLevel * sign)
            {
                peakIndices[peakCount] = i;
                peakCount += 1;
            }
            i += 1;
        } while (i < to);
    }

    private void scanNearThreshold(int from, int to)
    {
        byte[] sampleBytes = new byte[4];
        // Band half-width is a tenth of the swing: high 3000 and low -3000 give 600, so values
        // strictly between midLevel-600 and midLevel+600 are kept.
        int tolerance = (highLevel - lowLevel) / 10;
        peakCount = 0;
        int j = from;
        do
        {
            sampleBytes[0] = samples[(j * frameStride)];
            sampleBytes[1] = samples[(j * frameStride + sampleWidth - 1)];
            int value = readValue(sampleBytes, sampleWidth);
            if ((value < midLevel + tolerance) && (value > midLevel - tolerance))
            {
                peakIndices[peakCount] = j;
                peakCount += 1;
            }
            j += 1;
        } while (j < to);
    }

    /**
     * Splits peakIndices into runs of consecutive frames and records each run's length. The last
     * selected index is never visited, and the run at runCount is still open when the loop ends,
     * so later code reads only runs 0..runCount-1.
     */
    private boolean groupPeaks(int mode)
    {
        byte[] sampleBytes = new byte[4];
        runCount = 0;
        int loudCount = 0;
        int previous = peakIndices[0];
        // Loud threshold sits a quarter of the way from the middle to the high level: mid 0 and
        // high 2000 give 500.
        int threshold = (highLevel - midLevel) / 4 + midLevel;
        runLengths[0] = 1;
        for (int i = 1; i < peakCount - 1; i++)
        {
            int index = peakIndices[i];
            sampleBytes[0] = samples[(index * frameStride)];
            sampleBytes[1] = samples[(index * frameStride + sampleWidth - 1)];
            int value = readValue(sampleBytes, sampleWidth);
            if (abs(value) > threshold) {
                loudCount += 1;
            }
            if (index == previous + 1)
            {
                runLengths[runCount] += 1;
            }
            else
            {
                // In modes 1 and 2 a gap closes the current run only after more than two loud
                // samples have been seen in this pass. Until then the same slot restarts at length
                // 1, dropping earlier runs; loudCount is never reset, so after the third loud
                // sample every gap closes a run.
                if (mode != 0)
                {
                    if (loudCount > 2) {
                        runCount += 1;
                    }
                }
                else
                {
                    runCount += 1;
                }
                runLengths[runCount] = 1;
            }
            previous = index;
        }
        startIndex = 0;
        // startIndex moves past a run longer than maxRunWidth (30) only when that run lies fewer
        // than ten runs after the current startIndex. Example: long runs at 3 and 20 give
        // startIndex 4, because 20+1-4 is 17.
        for (int j = 0; j < runCount; j++) {
            if (runLengths[j] > maxRunWidth && j + 1 - startIndex < 10) {
                startIndex = (j + 1);
            }
        }
        return true;
    }

    // 0 and 1 for run lengths inside the bit ranges, -1 otherwise
    private int classifySample(int length)
    {
        // With configure's limits, lengths 12..19 give 0 and lengths 6..11 give 1; for example 15
        // gives 0, 8 gives 1, and 4 or 25 give -1.
        return length < maxHigh && length >= lowStart ? 0 : length < highEnd && length > lowBound ? 1 : -1;
    }

    private boolean decodeBits()
    {
        // each byte is framed by a start and a stop bit, data bits 1..8 are taken MSB first
        byte[] bits = new byte[20];
        outLength = 0;
        int bitIndex = 0;
        // Runs of unclassified length are skipped without resetting the partial byte, so the next
        // accepted bit continues it.
        for (int i = startIndex; i < runCount; i++)
        {
            int bit = classifySample(runLengths[i]);
            if (bit >= 0)
            {
                int next = bitIndex + 1;
                bits[bitIndex] = ((byte)bit);
                // bitIndex grows by one, so next is exactly 10 here; the carry loop copies nothing
                // and bitIndex returns to 0. Example: bits 0,1,0,1,0,0,0,0,1,1 give data bits
                // 10100001, the byte 0xA1.
                if (next >= 10)
                {
                    byte value = 0;
                    for (int k = 1; k < 9; k++)
                    {
                        value = (byte)((value << 1) + bits[k]);
                    }
                    output[(outLength++)] = value;

                    for (int k = 0; k < next - 10; k++)
                    {
                        bits[0] = bits[(k + 10)];
                    }
                    bitIndex = next - 10;
                    // Stops once output holds 400 bytes; like the normal exit, this reports true.
                    if (outLength >= maxBytes) {
                        return true;
                    }
                }
                else
                {
                    bitIndex = next;
                }
            }
        }
        return true;
    }
    /**
     * Walks the frames keeping sorted windows of the 50 largest values, the 50 smallest values and
     * the 50 largest steps between neighbouring frames, then averages each window. Only the
     * earlier frame of each pair enters the value windows, so the last frame is never counted.
     * With fewer than two frames the counts stay 0 and the divisions throw ArithmeticException.
     */
    private void estimateThresholds(byte[] data, int length)
    {
        int topCount = 0;
        int bottomCount = 0;
        int deltaCount = 0;
        int frames = totalLength / frameStride;
        int frame = 0;
        int[] deltas = new int[historySize];
        int[] tops = new int[historySize];
        int[] bottoms = new int[historySize];
        byte[] previousBytes = new byte[4];
        byte[] currentBytes = new byte[4];
        while (true) {
            frame += 1;
            if (frame >= frames) {
                break;
            }
            previousBytes[0] = samples[((frame - 1) * frameStride)];
            previousBytes[1] = samples[((frame - 1) * frameStride + sampleWidth - 1)];
            int previous = readValue(previousBytes, sampleWidth);
            currentBytes[0] = samples[(frame * frameStride)];
            currentBytes[1] = samples[(frame * frameStride + sampleWidth - 1)];
            int current = readValue(currentBytes, sampleWidth);
            // keep the largest values, the smallest values and the largest steps
            if (topCount < historySize)
            {
                tops[topCount] = previous;
                sortAscending(tops, topCount + 1);
                topCount += 1;
            }
            else if (previous > tops[0])
            {
                // tops is ascending, so tops[0] is the smallest kept value; a larger arrival
                // replaces it and the re-sort restores order.
                tops[0] = previous;
                sortAscending(tops, topCount);
            }
            if (bottomCount < historySize)
            {
                bottoms[bottomCount] = previous;
                sortAscending(bottoms, bottomCount + 1);
                bottomCount += 1;
            }
            else if (previous < bottoms[(historySize - 1)])
            {
                // bottoms[49] is the largest kept low value, so only a smaller arrival replaces
                // it.
                bottoms[(historySize - 1)] = previous;
                sortAscending(bottoms, bottomCount);
            }
            if (deltaCount < historySize)
            {
                deltas[deltaCount] = abs(current - previous);
                sortAscending(deltas, deltaCount + 1);
                deltaCount += 1;
            }
            else if (abs(current - previous) > deltas[0])
            {
                deltas[0] = abs(current - previous);
                sortAscending(deltas, deltaCount);
            }
        }
        int topSum = 0;
        for (int i = 0; i < topCount; i++)
        {
            topSum += tops[i];
        }
        int bottomSum = 0;
        for (int i = 0; i < bottomCount; i++)
        {
            bottomSum += bottoms[i];
        }
        int deltaSum = 0;
        for (int i = 0; i < deltaCount; i++)
        {
            deltaSum += deltas[i];
        }
        highLevel = (topSum / topCount);
        lowLevel = (bottomSum / bottomCount);
        // Example: a top average of 3000 and a bottom average of -3000 give midLevel 0.
        midLevel = ((highLevel + lowLevel) / 2);
        averageDelta = (deltaSum / deltaCount);
    }

    /**
     * Bubble sort over the first count entries; entries beyond count are left untouched.
     */
    private void sortAscending(int[] values, int count)
    {
        if (count >= 2) {
            for (int i=0;i <count;i++){
                int j = 0;
                while (j < count - i - 1)
                {
                    if (values[j] > values[(j + 1)])
                    {
                        int k = values[j];
                        values[j] = values[(j + 1)];
                        values[(j + 1)] = k;
                    }
                    j += 1;
                }
            }
        }
    }

    /**
     * Records pairs of segment start and end frames. A start is the first frame whose magnitude
     * exceeds 1/40 of the swing, and an end is the last such frame once more than maxGap (300 by
     * default) quiet frames follow. Example: a swing of 4000 gives a threshold of 100.
     */
    private void findBoundaries()
    {
        boundaryCount = 0;
        int threshold = (highLevel - lowLevel) / 40;
        byte[] sampleBytes = new byte[4];
        int lastActive = -1;
        int active = 0;
        int i = 0;
        int quiet = 0;
        do
        {
            sampleBytes[0] = samples[(i * frameStride + 0)];
            sampleBytes[1] = samples[(i * frameStride + sampleWidth - 1)];
            int value = abs(readValue(sampleBytes, sampleWidth));
            // Gives up once more than 20 boundaries are stored, returning before the closing
            // append below.
            if (boundaryCount > maxBoundaries) {
                return;
            }
            if (value > threshold)
            {
                if (active == 0) {
                    boundaries[(boundaryCount++)] = i;
                } else {
                    lastActive = i;
                }
                quiet = 0;
                active = 1;
            }
            else
            {
                quiet += 1;
                if (quiet > maxGap)
                {
                    if ((lastActive > 0) && (active == 1)) {
                        boundaries[(boundaryCount++)] = lastActive;
                    }
                    active = 0;
                }
            }
            i += 1;
        } while (i < frameCount);
        // Closes a still-open segment at frameCount; if the last segment had already ended, this
        // extra entry stays unpaired and boundaryCount/2 in decodeSignal leaves it out.
        boundaries[(boundaryCount++)] = i;
    }

    /**
     * Returns true when output holds an accepted frame; for an 0xAC frame it also moves the
     * payload to the start of output.
     */
    private boolean checkFrame()
    {
        int i = 0;
        byte[] wordBytes = {0, 1};
        if (outLength >= 4) {
            // 0xCF 0xCA is accepted as is; 0xAC is followed by a checksum, a length and the payload
            if ((output[0] == -49) && (output[1] == -54))
            {
                i = 1;
            }
            else if (outLength >= 5 && output[0] == -84)
            {
                // Length is big-endian in bytes 3 and 4, and the checksum big-endian in bytes 1
                // and 2: bytes 3 and 4 of 0x00 and 0x10 give a 16-byte payload, which needs
                // outLength of at least 21.
                wordBytes[0] = output[4];
                wordBytes[1] = output[3];
                int length = readWord(wordBytes, 2);
                wordBytes[0] = output[2];
                wordBytes[1] = output[1];
                if (outLength >= length + 5)
                {
                    int checksum = readWord(wordBytes, 2);
                    // The CRC is computed over the payload's hex text, two lowercase digits per
                    // byte, passed together with the payload's byte length.
                    if (CrcUtil.crc16Ccitt(toHexString(output, 5, length), length) == checksum)
                    {
                        for (; i < length; i++)
                        {
                            output[i] = output[(i + 5)];
                            outLength = length;
                        }
                        i = 1;
                    }
                }
            }
        }
        return i != 0;
    }

    /**
     * Example: {0x0A, 0xFF} gives "0aff"; null input gives null.
     */
    private static String toHexString(byte[] data, int offset, int length)
    {
        String result;
        if (data == null) {
            result = null;
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            for (int i = offset; i < offset + length; i++)
            {
                String hex = Integer.toHexString(0xFF & data[i]);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Must run before decodeSignal: it sizes the per-scan arrays to count, sets the stride from
     * width and channels, and loads the run-length limits. Example: width 2 and channels 2 give a
     * 4-byte stride.
     */
    public void configure(int count, int width, int channels, short level)
    {
        sampleValues = new int[count];
        runLengths = new int[count];
        peakIndices = new int[count];
        sampleCount = count;
        bitCount = 0;
        sampleWidth = width;
        bytesPerSample = ((byte)channels);
        midLevel = level;
        frameStride = (sampleWidth * bytesPerSample);
        output = new byte[maxBytes];
        boundaries = new int[maxBoundaries * 2 + 1];
        maxHigh = minLeadSamples;
        minWide = minHighSamples;
        lowStart = lowStartOffset;
        highEnd = highEndOffset;
        maxWidth = minPeakWidth;
        lowBound = minGapWidth;
        minPeak = minRunLength;
        maxGap = defaultGap;
    }

    /**
     * Returns true at the first segment and pass whose bits pass checkFrame, leaving the frame in
     * output and outLength, and false otherwise. length is in bytes, and a trailing partial frame
     * is dropped by the division.
     */
    public boolean decodeSignal(byte[] data, int length, int mode)
    {
        boolean found = false;
        // The copy keeps later changes to the caller's array from reaching the scans.
        samples = ((byte[])data.clone());
        totalLength = length;
        frameCount = (totalLength / frameStride);
        estimateThresholds(samples, totalLength);
        findBoundaries();
        for (int segment = 0; segment < boundaryCount / 2; segment++)
        {
            for (int pass = 0; pass < 3; pass++)
            {
                outLength = 0;
                scanSegment(boundaries[(segment * 2 + 0)], boundaries[(segment * 2 + 1)], pass);
                if ((groupPeaks(pass)) && (decodeBits()) && (checkFrame())) {
                    return true;
                }
            }
        }
        return found;
    }
}
