/*
 * Recovers data frames from a stream of 16-bit little-endian samples fed to decode in chunks. Each
 * call first records, in sample units, every point where a sample crosses highThreshold. It then
 * marks peaks where short, even gaps between crossings keep appearing, and reads bits from the gap
 * widths after each peak. A frame must start with the byte 0x2C and carry a header that selects
 * its payload length; complete frames are checked by CRC-16 and stored in blocks and
 * decodedBlocks. Crossings, peaks and the scan position persist between calls until reset, which
 * leaves only the last sample level in place.
 */
package com.seltarix.bluetooth;

import android.util.Log;

import com.seltarix.crypto.CrcUtil;
import com.seltarix.crypto.HexUtil;

import java.util.Arrays;

public class SignalDecoder {
	private static String className = new Exception().getStackTrace()[0].getClassName();
	private static String logTag = "<" + className + ">";

	/**
	 * Samples are read as unsigned values from 0 to 65535, so this threshold splits the range at
	 * its midpoint.
	 */
	public static int highThreshold = 0x7fff;
	public static int bufferSize = 256;
	public static int lowThreshold = 60535;
	public static int minEdgeRun = 10;
	public static int minPulseGap = 100;
	public static int maxPulseGap = 200;
	public static int maxWindow = 600;
	public static int edgeBufferSize = 256;
	public static int sampleBufferSize = 614400;


	boolean hasSignal = true;
	/**
	 * Holds one entry per crossing for the whole stream until reset, so it is sized by
	 * sampleBufferSize.
	 */
	int[] edgePositions = new int[sampleBufferSize];
	public byte[] frameBuffer = new byte[300];
	public byte[][] blocks = new byte[10][300];
	public byte[][] decodedBlocks = new byte[10][300];
	public int blockLength = 0;
	public int[] blockSizes = new int[10];
	public int blockCount = 0;
	public int edgeCount = 0;
	public int lastEdgeCount = 0;
	public int scanPosition = 0;
	int lastPeak = 0;
	int repeatCount = 0;
	int peakCount = 0;
	int[] peaks = new int[1024];
	int candidatePeak = 0;
	/**
	 * Starting above highThreshold makes a first sample at or below it count as a crossing.
	 */
	int lastValue = 60000;
	
	
	private int pulseWidth(int rate) {
		// Rates outside 0 to 3 give 0, which decode treats as no length chosen, so such a frame is
		// never completed.
		int r = 0;
		if (rate == 0) {
			r = 10;
		} else if (rate == 1) {
			r = 15;
		} else if (rate == 2) {
			r = 25;
		} else if (rate == 3) {
			r = 40;
		}
		return (r);
	}

	public int readShortLe(byte[] data, int offset) {
		int r = 0;
		// Only the first two bytes are read, low byte first, giving an unsigned value: {0x34,
		// 0x12} gives 0x1234.
		r = (data[1] << 8) & 0xff00;
		r = r | ((data[0] & 0xff));
		return (r);
	}

	public String binaryToHex(String raw, int count) {
		String hex = "";
		int nibbleCount = 4;
		int currentValue = 0;
		// count is cut down to whole bytes, so the 8 characters "00101100" give "2C" and fewer
		// than 8 characters give an empty string.
		count = count - (count % 8);
		for (int i = 0; i < count; i++) {
			if (raw.charAt(i) == '1') {
				currentValue = currentValue + (1 << (nibbleCount - 1));
			}
			nibbleCount--;
			if (nibbleCount == 0 || (i == count - 1)) {
				switch (currentValue) {
				case 10:
					hex += "A";
					break;
				case 11:
					hex += "B";
					break;
				case 12:
					hex += "C";
					break;
				case 13:
					hex += "D";
					break;
				case 14:
					hex += "E";
					break;
				case 15:
					hex += "F";
					break;
				default:
					hex += (char) (currentValue + '0');
				}
				currentValue = 0;
				nibbleCount = 4;
			}
		}
		return (hex);
	}

	public void reset() {
		// lastValue is kept, so crossing detection continues from the previous sample level.
		Arrays.fill(edgePositions, 0);
		Arrays.fill(peaks, 0);
		edgeCount = 0;
		lastEdgeCount = 0;
		scanPosition = 0;
		candidatePeak = 0;
		lastPeak = 0;
		repeatCount = 0;
		peakCount = 0;
	}

	public boolean decode(byte[] data, int length, int sampleSize, int baseOffset) {
		byte[] nb = new byte[3];
		boolean edgeFound = false;
		int offset = 0;
		int sampleLength = 2;
		// With sampleSize 1 each step covers four bytes, of which only the first two are read.
		if (sampleSize == 1) {
			sampleLength = 4;
		}
		// record the positions where the samples cross the threshold
		while (offset < length) {
			System.arraycopy(data, offset, nb, 0, 2);
			int sample = readShortLe(nb, 2);
			if ((sample <= highThreshold && lastValue > highThreshold)
					|| (sample > highThreshold && lastValue <= highThreshold)) {
				// baseOffset is the byte position of this chunk in the stream, so positions stay
				// comparable across calls.
				edgePositions[edgeCount] = ((offset + baseOffset) / sampleLength);
				edgeFound = true;
				edgeCount = edgeCount + 1;
				lastValue = sample;
			}
			offset += sampleLength;
		}

		if (edgeFound) {
			int full_scan = 0;
			int end = edgeCount;
			// a peak is a run of short, even gaps that stays at the same edge 30 times
			for (int i = lastEdgeCount; i < edgeCount; i++) {
				// On the very first pass edge 0 is skipped, because the gap before it is needed.
				if (lastEdgeCount == 0 && i == 0) {
					i++;
				}
				int prevGap = edgePositions[i] - edgePositions[i - 1];
				int nextGap = edgePositions[i + 1] - edgePositions[i];
				// An edge becomes the candidate when both neighbouring gaps are below 3 samples
				// and within 1 of each other; gaps 2 and 1 qualify, while 2 and 3 do not.
				if (prevGap < 3 && nextGap < 3 && Math.abs(prevGap - nextGap) < 2) {
					candidatePeak = i;
				}
				if (candidatePeak != 0) {
					if (lastPeak == candidatePeak) {
						repeatCount += 1;
						// A candidate is recorded once, when it has stayed unchanged for 30 more
						// edges.
						if (repeatCount == 30) {
							peaks[peakCount++] = lastPeak;
						}
					} else {
						lastPeak = candidatePeak;
						repeatCount = 0;
					}
				}
			}
			lastEdgeCount = edgeCount;
			int value = 0;
			int pI = 0;
			// Decoding restarts at scanPosition, so peaks decoded in an earlier call are not read
			// again.
			int position = scanPosition;
			// decode bits from the gaps between edges, starting at each peak
			while (position < peakCount) {
				int startPosition = peaks[position];
				int pW = 0;
				String preamble = "";
				int bitCount = 0;
				boolean result = false;
				while (true) {
					if (startPosition >= end) {
						full_scan = 0;
						break;
					}
					// A gap over 5 samples is a 1 that consumes one edge, except that a gap of
					// exactly 6 after a 1 is read as 0. Gaps of 5 or less are a 0 consuming two
					// edges. value carries the last bit across peaks within a call.
					if ((edgePositions[startPosition + 1] - edgePositions[startPosition]) > 5) {
						if ((edgePositions[startPosition + 1] - edgePositions[startPosition]) <= 6
								&& (value == 1)) {
							preamble = preamble + 0;
							value = 0;
							startPosition = startPosition + 2;
						} else {
							preamble = preamble + 1;
							startPosition += 1;
							value = 1;
						}
					} else {
						preamble = preamble + 0;
						startPosition = startPosition + 2;
						value = 0;
					}
					bitCount += 1;
					if (bitCount == 8) {
						// a frame starts with 0x2C
						String numberAsHex = binaryToHex(preamble, 8);
						// Any other first byte abandons this peak and moves on to the next one.
						if (numberAsHex.equalsIgnoreCase("2C")) {
							continue;
						}
						Log.v(logTag, "not found 2c");
					} else if (bitCount == 32) {
						String numberAsHex = binaryToHex(preamble, 32);
						byte[] magic = HexUtil.hexToBytes(numberAsHex);
						// The fourth header byte must have its two low bits clear and bits 3 to 5
						// equal to ProtocolConstants.seqCounter; its top two bits then choose the
						// payload size, and otherwise the peak is abandoned.
						byte errorHeader = (byte) (magic[3] & 0x03);
						byte cardType = (byte) ((magic[3] & 0x38) >> 3);
						if (errorHeader == 0) {
							if (cardType == ProtocolConstants.seqCounter) {
								byte rate = (byte) ((magic[3] & 0xc0) >> 6);
								pW = pulseWidth(rate);
								continue;
							}
						}
					} else {
						// The frame ends after (pW + 6) bytes counted from the 0x2C byte, so rate
						// 1 gives pW 15 and a frame of 168 bits.
						if (pW == 0 || bitCount != ((pW + 5 + 1) * 8)) {
							continue;
						}
						result = true;
					}
					break;
				}
				if (result) {
					String fullHex = "";
					String cardHex = "";
					int sLength = preamble.length();
					fullHex = binaryToHex(preamble, sLength);
					// cardHex drops the 0x2C byte; its first two bytes hold the CRC, byte 3 the
					// status and byte 4 the slot in decodedBlocks.
					cardHex = binaryToHex(preamble.substring(8), sLength - 8);
					frameBuffer = HexUtil.hexToBytes(cardHex);
					String substring;
					if (frameBuffer != null) {
						substring = cardHex.substring(4, cardHex.length());
						blocks[pI] = HexUtil.hexToBytes(cardHex);
						blockSizes[pI] = cardHex.length() / 2;
						byte status = blocks[pI][3];
						byte blockpos = blocks[pI][4];
						if (blockpos >= 0 && blockpos < decodedBlocks.length) {
							// decodedBlocks keeps the full frame including the 0x2C byte, and it
							// is stored before the CRC is checked.
							decodedBlocks[blockpos] = HexUtil.hexToBytes(fullHex);
						}
						blockLength = fullHex.length() / 2;
						// The CRC covers cardHex from its third byte on, after the two CRC bytes.
						int calculated = CrcUtil.crc16Ccitt(substring,
								substring.length());
						byte[] dest = new byte[3];
						dest[0] = blocks[pI][1];
						dest[1] = blocks[pI][0];
						// dest swaps the first two bytes, so readShortLe returns byte 0 as the
						// high byte and the CRC is compared big-endian.
						int receivedCrc = readShortLe(dest, 2);
						if (receivedCrc == calculated) {
							if (position == peakCount - 1) {
								full_scan = 1;
							}
							// Only frames that pass the CRC advance pI, so a failed frame's slot
							// in blocks is overwritten by the next frame.
							pI++;
							// A status byte of 1, or ten stored blocks, ends the scan for this
							// call.
							if (status == 1 || pI >= 10) {
								break;
							}
						}
					}
				}
				position++;
			}
			scanPosition = peakCount;
			// When the last peak did not end in a valid frame, scanning backs up one peak so the
			// next call retries it with more edges.
			if (full_scan == 1) {
				scanPosition = peakCount;
			} else if (peakCount > 0) {
				scanPosition = peakCount - 1;
			}
			// pI starts at 0 on every call, so blocks and blockCount describe only the frames
			// found in this call.
			blockCount = pI;
			return (blockCount > 0);
		}
		return false;
	}

	

	public void writeShortLe(byte[] data, int value) {
		// Inverse of readShortLe: 0x1234 gives {0x34, 0x12}.
		data[0] = (byte) (value & 0xff);
		data[1] = (byte) (value >> 8);
	}
}
