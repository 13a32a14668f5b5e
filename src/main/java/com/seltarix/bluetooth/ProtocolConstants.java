/*
 * Drives a two-way audio link over a wired headset: hex data is cut into checksummed frames, each
 * byte becomes 16-bit PCM samples, and the frames loop through an AudioTrack on a worker
 * HandlerThread while the calling thread records the microphone and hands each buffer to a
 * SignalDecoder. exchange is the centre: it advances the static seqCounter, posts transmitTask,
 * then reassembles decoded blocks whose sequence bits match into the caller's DataBuffer. The two
 * threads share running, seqCounter and sendSeq, and transmitTask keeps replaying only while
 * running is set and sendSeq equals seqCounter. prepareBatch marks the session busy, which
 * configure requires before it sets the session state that exchange copies into modulation.
 */
package com.seltarix.bluetooth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;
import com.seltarix.crypto.CrcUtil;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Many fields below are static, so all instances share the sequence counters, expectedFrames, the
 * frame-count results, running, audioManager and the channel configs, and each new instance
 * overwrites audioManager.
 */
public class ProtocolConstants implements ReturnCodes, SizeFlags
{
	/**
	 * Element 0 of a fresh stack trace is the static initializer itself, so this yields this
	 * class's qualified name when the class loads.
	 */
	private static String className = new Exception().getStackTrace()[0].getClassName();
	private static String logTag = "<" + className + ">";
	
	boolean enabled = false;
	boolean ready = true;
	boolean logEnabled = true;
	boolean debugDump = false;
	
	/**
	 * Evaluated once per instance from the initial values above, which makes it true because ready
	 * starts true; later changes to the three flags do not update it.
	 */
	boolean hasOption = enabled || ready || logEnabled;
	
	static AudioManager audioManager = null;
	
	static int recordSampleRate = 44100;
	static int playSampleRate = 44100;
	static int recordChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
	static int playChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	byte[] recordBuffer = null;
	byte[] playBuffer = null;
	SignalDecoder demodulator = null;
	float noiseFloor = 0;
	float gainFactor = 3;
	
	static final int MODE_EXTU = 0x00;
	static final int MODE_EXTL = 0x02;
	int blockCount;
	/**
	 * 1 selects stereo output with samples on the second channel; the constructor sets 0 for mono.
	 * The value is also passed to SignalDecoder.decode with every recorded buffer.
	 */
	public int channels = 1;
	int payloadLength = 0;
	int blockSeq = 0;
	int lastStatus = 0;
	int retryCount = 0;
	int frameCounter = 0;
	public String hexData = "";
	int symbolLength;
	/**
	 * Picks the encoder in transmitTask: 1 uses modulateBit, 2 uses modulateBitAlt, and 3, like
	 * repeatSend, uses the phase encoder with a preamble. exchange copies it from session.state,
	 * which configure sets to 2.
	 */
	public int modulation = 1;
	/**
	 * Set only when a whole reply has been assembled in exchange; getReceivedBlocks returns it.
	 */
	static int receivedBlocks = 0;
	/**
	 * Number of frames the most recent transmitTask run built; getBlockCount returns it.
	 */
	static int sentFrameCount = 1;
	/**
	 * Scales the receive timeouts, 80 empty reads per frame in exchange and 30 reads per frame in
	 * sendAndListen. It starts at 1 and is only ever raised, to the largest frame count seen in a
	 * matching block.
	 */
	static int expectedFrames = 1;
	/**
	 * Request sequence number, cycling 1..7 in exchange and stamped into bits 3..5 of every
	 * outgoing header byte; incoming blocks count only when their sequence bits equal it.
	 */
	static int seqCounter = 0;
	/**
	 * Advanced once per transmitTask run with the same 1..7 wrap as seqCounter; the playback loop
	 * ends as soon as the two differ, so a newer exchange ends an older transmission.
	 */
	static int sendSeq = 0;
	/**
	 * Set by transmitTask to the block size it used; stays -1 until the first run.
	 */
	private int blockSize = -1;
	private byte[] blockBuffer = null;
	byte[] scratch;
	private HandlerThread workerThread = null;
	private Handler mHandler = null;
	
	public byte address = 0;
	/**
	 * Set by exchange before posting transmitTask and cleared when receiving ends; the playback
	 * loop on the worker thread polls it.
	 */
	protected static boolean running = false;
	
	AudioRecord recorder;
	int recordBufferSize;
	AudioTrack player;
	/**
	 * Read by transmitTask to choose symbol size, silence padding and encoder; exchange sets it on
	 * every call.
	 */
	boolean repeatSend = false;
	/**
	 * One row per frame, 128 frames of up to 100 bytes each; getTxFrame reads them back. 1200
	 * data bytes in 10-byte blocks take 121 frames.
	 */
	byte[][] txFrames = new byte[128][100]; 
	public int txFrameLength = 0;

	/**
	 * Opens the microphone recorder, the player and the worker thread that runs transmitTask.
	 * Instance field initializers run before this body, so bufferSize already holds 16384 when it
	 * is read below.
	 */
	public ProtocolConstants(Context context)
	{
		
		// Kept in a static field, so the AudioManager of the last constructed instance serves all
		// instances.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		recordBufferSize = AudioRecord.getMinBufferSize(recordSampleRate,
				recordChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the stereo configuration is
		// unsupported. channels = 0 marks mono, and transmitTask derives bytesPerSample and
		// byteOffset from channels on every run. The channel configs are static, so later
		// instances find them mono and take the same fallback.
		if(recordBufferSize < 0 || recordChannelConfig == AudioFormat.CHANNEL_IN_MONO)
		{
			// Stereo is not supported, fall back to mono
			recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
			playChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
			gainFactor = 2;
			byteOffset = 0;
			bytesPerSample /= 2;
			channels = 0;
			
			recordBufferSize = AudioRecord.getMinBufferSize(recordSampleRate,
					recordChannelConfig,
					AudioFormat.ENCODING_PCM_16BIT);
		}
		
		try
		{
			if(recorder != null)
			{
				recorder.stop();
				recorder.release();
			}
			// exchange and sendAndListen read bufferSize bytes per call, so the recorder's own
			// buffer is kept at least that large even when the platform minimum is smaller.
			if(recordBufferSize < bufferSize)
			{
				recordBufferSize = bufferSize;
			}
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					recordSampleRate,
					recordChannelConfig,
					AudioFormat.ENCODING_PCM_16BIT,
					recordBufferSize);
			// Holds exactly one read: 16384 bytes is 4096 stereo frames or 8192 mono samples of
			// 16-bit audio.
			recordBuffer = new byte[bufferSize];
			demodulator = new SignalDecoder();
		}
		catch (RuntimeException e)
		{
			// On failure the constructor returns here, leaving player, workerThread and mHandler
			// null.
			recorder.release();
			return;
		}
		playBufferSize = AudioTrack.getMinBufferSize(playSampleRate,
				playChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		if(playBufferSize < 8192) playBufferSize = 8192;
		if(player != null)
		{
			player.stop();
			player.release();
		}		
		player = new AudioTrack(AudioManager.STREAM_MUSIC, 
				playSampleRate, 
				playChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT,
				playBufferSize, AudioTrack.MODE_STREAM);
		
		// transmitTask runs on this looper so its blocking write loop never holds up the caller,
		// which records at the same time in exchange.
		workerThread = new HandlerThread("tspsender");
		workerThread.start();
		mHandler = new Handler(workerThread.getLooper());
	}

	/**
	 * Bytes from one sample frame to the next in the PCM buffers: 4 for interleaved 16-bit stereo,
	 * 2 for mono. transmitTask sets it before any encoder runs.
	 */
	int bytesPerSample;
	/**
	 * Byte position of the written channel inside a frame: 2 writes only the second stereo channel
	 * and leaves the first at zero; 0 is used in mono.
	 */
	int byteOffset;
	
	/**
	 * Renders one byte as cells of five samples, each cell a pulse rising to the peak and back:
	 * cell 0 is positive as a start mark, cells 1..8 carry the bits least significant first (0
	 * positive, 1 negative), and every cell from 9 up to symbolLength is negative. With
	 * symbolLength 240, stereo (20 bytes per cell) gets 3 trailing cells and mono (10 bytes per
	 * cell) gets 15. Samples are written little-endian.
	 */
	private void modulateBit(byte data, byte[] bytestream)
	{
		short[] positive = {24576, 28736, 32767};
		short[] negative = {-24576, -28737, -32768};
		int idx = 0;
		// Runs exactly once, because the step equals the bound.
		for (idx = 0; idx < bytesPerSample * 5; idx += 5 * bytesPerSample)
		{
			bytestream[byteOffset + idx] = (byte) (positive[0] & 0xff);
			bytestream[byteOffset + idx + 1] = (byte) ((positive[0] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + bytesPerSample] = (byte) (positive[1] & 0xff);
			bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (positive[2] & 0xff);
			bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((positive[2] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (positive[1] & 0xff);
			bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (positive[0] & 0xff);
			bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((positive[0] >> 8) & 0xff);
		}
		for (int j = 0; j < 8; j ++)
		{
			// (byte)(1 << 7) is -128; data and mask both sign-extend to int, so the AND is still
			// nonzero only when bit 7 is set.
			byte mask = (byte) (j == 0 ? (0x01) : (1 << j));
			if((data & mask) == 0)
			{
				// This loop, like its twin in the else branch, runs once and fills the single cell
				// belonging to bit j.
				for (int start = (j + 1) * bytesPerSample * 5; start < (j + 1) * bytesPerSample * 5
						+ bytesPerSample * 5; start += 5 * bytesPerSample)
				{
					bytestream[byteOffset + start] = (byte) (positive[0] & 0xff);
					bytestream[byteOffset + start + 1] = (byte) ((positive[0] >> 8) & 0xff);
					
					bytestream[byteOffset + start + bytesPerSample] = (byte) (positive[1] & 0xff);
					bytestream[byteOffset + start + bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 2 * bytesPerSample] = (byte) (positive[2] & 0xff);
					bytestream[byteOffset + start + 2 * bytesPerSample + 1] = (byte) ((positive[2] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 3 * bytesPerSample] = (byte) (positive[1] & 0xff);
					bytestream[byteOffset + start + 3 * bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 4 * bytesPerSample] = (byte) (positive[0] & 0xff);
					bytestream[byteOffset + start + 4 * bytesPerSample + 1] = (byte) ((positive[0] >> 8) & 0xff);
				}
			}
			else
			{
				for (int start = (j + 1) * bytesPerSample * 5; start < (j + 1) * bytesPerSample * 5
						+ bytesPerSample * 5; start += 5 * bytesPerSample)
				{
					bytestream[byteOffset + start] = (byte) (negative[0] & 0xff);
					bytestream[byteOffset + start + 1] = (byte) ((negative[0] >> 8) & 0xff);
					
					bytestream[byteOffset + start + bytesPerSample] = (byte) (negative[1] & 0xff);
					bytestream[byteOffset + start + bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 2 * bytesPerSample] = (byte) (negative[2] & 0xff);
					bytestream[byteOffset + start + 2 * bytesPerSample + 1] = (byte) ((negative[2] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 3 * bytesPerSample] = (byte) (negative[1] & 0xff);
					bytestream[byteOffset + start + 3 * bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 4 * bytesPerSample] = (byte) (negative[0] & 0xff);
					bytestream[byteOffset + start + 4 * bytesPerSample + 1] = (byte) ((negative[0] >> 8) & 0xff);
				}
			}
		}
		// Fills the rest of the symbol in whole cells; the bound checks only the first byte of a
		// cell, so symbolLength must leave room for the last full cell, as 240 does at both
		// strides.
		for (idx = 9 * bytesPerSample * 5; idx < symbolLength; idx += 5 * bytesPerSample)
		{
			bytestream[byteOffset + idx] = (byte) (negative[0] & 0xff);
			bytestream[byteOffset + idx + 1] = (byte) ((negative[0] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + bytesPerSample] = (byte) (negative[1] & 0xff);
			bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (negative[2] & 0xff);
			bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((negative[2] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (negative[1] & 0xff);
			bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (negative[0] & 0xff);
			bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((negative[0] >> 8) & 0xff);
		}
	}
	
	/**
	 * One full sine period of eight samples, positive half first; sineSeqB is its negation.
	 * modulatePhaseByte uses them for 0 bits and writeSync for the closing mark.
	 */
	short[] sineSeqA = {
			9803, 28543, 28543, 9803, -9803, -28543, -28543, -9803
	};
	
	short[] sineSeqB = {
			-9803, -28543, -28543, -9803, 9803, 28543, 28543, 9803
	};
	/**
	 * Eight samples that stay positive, with phaseSeqB as the negative copy; modulatePhaseByte
	 * writes one of them for each 1 bit.
	 */
	short[] phaseSeqA = {
			9803, 20527, 27243, 31034, 31034, 27243, 20527, 9803
	};
	
	short[] phaseSeqB = {
			-9803, -20527, -27243, -31034, -31034, -27243, -20527, -9803
	};
	
	/**
	 * 32 samples forming one sine period, positive half first; writePreamble plays it twice.
	 */
	short[] waveTable = {
			( short ) 3737, ( short ) 10019, ( short ) 15436, ( short ) 19877,
			( short ) 23885, ( short ) 27243, ( short ) 30059, ( short ) 31793,
			( short ) 31793, ( short ) 30059, ( short ) 27243, ( short ) 23885,
			( short ) 19877, ( short ) 15436, ( short ) 10019, ( short ) 3737,
			( short ) - 3737, ( short ) - 10019, ( short ) - 15436,
			( short ) - 19877, ( short ) - 23885, ( short ) - 27243,
			( short ) - 30059, ( short ) - 31793, ( short ) - 31793,
			( short ) - 30059, ( short ) - 27243, ( short ) - 23885,
			( short ) - 19877, ( short ) - 15436, ( short ) - 10019,
			( short ) - 3737 };

	int playBufferSize;
	int polarity = 0;
	int lastBit = 0;
	OutputStream inputDump = null;
	OutputStream outputDump = null;

	// Two periods of the wave table as the frame preamble
	private void writePreamble(byte[] bytestream)
	{
		int idx = 0;
		int i = 0;
		for (int j = 0; j < 2; j++)
		{			
			// 64 samples in all: 256 bytes at the stereo stride and 128 in mono, exactly the
			// phase-mode symbolLength for each, so the preamble fills one symbol.
			for (i = 0; i < 32; i++, idx += bytesPerSample)
			{
				bytestream[byteOffset + idx] = (byte) (waveTable[i] & 0xFF);
				bytestream[byteOffset + idx + 1] = (byte) ((waveTable[i] >> 8) & 0xFF);
			}
		}
	}

	public int bufferSize = 16384;
	
	/**
	 * Mirror image of modulateBit: the start cell is negative, a 1 bit gives a positive cell and a
	 * 0 bit a negative one, and the trailing cells are positive. Cell layout, bit order and the
	 * fit to symbolLength are the same.
	 */
	private void modulateBitAlt(byte data, byte[] bytestream)
	{
		short[] positive = {24576, 28736, 32767};
		short[] negative = {-24576, -28737, -32768};
		int idx = 0;
		for (idx = 0; idx < bytesPerSample * 5; idx += 5 * bytesPerSample)
		{
			bytestream[byteOffset + idx] = (byte) (negative[0] & 0xff);
			bytestream[byteOffset + idx + 1] = (byte) ((negative[0] >> 8) & 0xff);
						
			bytestream[byteOffset + idx + bytesPerSample] = (byte) (negative[1] & 0xff);
			bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (negative[2] & 0xff);
			bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((negative[2] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (negative[1] & 0xff);
			bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (negative[0] & 0xff);
			bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((negative[0] >> 8) & 0xff);
		}
		
		for (int j = 0; j < 8; j ++)
		{
			byte bb = (byte) (j == 0 ? (0x01) : (1 << j));
			if((data & bb) != 0)
			{
				for (int start = (j + 1) * bytesPerSample * 5; start < (j + 1) * bytesPerSample * 5
						+ bytesPerSample * 5; start += 5 * bytesPerSample)
				{
					bytestream[byteOffset + start] = (byte) (positive[0] & 0xff);
					bytestream[byteOffset + start + 1] = (byte) ((positive[0] >> 8) & 0xff);
					
					bytestream[byteOffset + start + bytesPerSample] = (byte) (positive[1] & 0xff);
					bytestream[byteOffset + start + bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 2 * bytesPerSample] = (byte) (positive[2] & 0xff);
					bytestream[byteOffset + start + 2 * bytesPerSample + 1] = (byte) ((positive[2] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 3 * bytesPerSample] = (byte) (positive[1] & 0xff);
					bytestream[byteOffset + start + 3 * bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 4 * bytesPerSample] = (byte) (positive[0] & 0xff);
					bytestream[byteOffset + start + 4 * bytesPerSample + 1] = (byte) ((positive[0] >> 8) & 0xff);
				}
			}
			else
			{
				for (int start = (j + 1) * bytesPerSample * 5; start < (j + 1) * bytesPerSample * 5
						+ bytesPerSample * 5; start += 5 * bytesPerSample)
				{
					bytestream[byteOffset + start] = (byte) (negative[0] & 0xff);
					bytestream[byteOffset + start + 1] = (byte) ((negative[0] >> 8) & 0xff);
					
					bytestream[byteOffset + start + bytesPerSample] = (byte) (negative[1] & 0xff);
					bytestream[byteOffset + start + bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 2 * bytesPerSample] = (byte) (negative[2] & 0xff);
					bytestream[byteOffset + start + 2 * bytesPerSample + 1] = (byte) ((negative[2] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 3 * bytesPerSample] = (byte) (negative[1] & 0xff);
					bytestream[byteOffset + start + 3 * bytesPerSample + 1] = (byte) ((negative[1] >> 8) & 0xff);
					
					bytestream[byteOffset + start + 4 * bytesPerSample] = (byte) (negative[0] & 0xff);
					bytestream[byteOffset + start + 4 * bytesPerSample + 1] = (byte) ((negative[0] >> 8) & 0xff);
				}
			}
		}
		for (idx = 9 * bytesPerSample * 5; idx < symbolLength; idx += 5 * bytesPerSample)
		{
			bytestream[byteOffset + idx] = (byte) (positive[0] & 0xff);
			bytestream[byteOffset + idx + 1] = (byte) ((positive[0] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + bytesPerSample] = (byte) (positive[1] & 0xff);
			bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (positive[2] & 0xff);
			bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((positive[2] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (positive[1] & 0xff);
			bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((positive[1] >> 8) & 0xff);
			
			bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (positive[0] & 0xff);
			bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((positive[0] >> 8) & 0xff);
		}
	}
	
	/**
	 * Writes one 8-sample sine period whose sign follows the polarity left by the last encoded
	 * byte: sineSeqA when it is 0, sineSeqB otherwise. Only the first 8 * bytesPerSample bytes of
	 * bytestream change.
	 */
	private void writeSync(byte[] bytestream)
	{
		if(polarity == 0)
		{
			bytestream[byteOffset] = (byte) (sineSeqA[0] & 0xff);
			bytestream[byteOffset + 1] = (byte) ((sineSeqA[0] >> 8) & 0xff);
			
			bytestream[byteOffset + bytesPerSample] = (byte) (sineSeqA[1] & 0xff);
			bytestream[byteOffset + bytesPerSample + 1] = (byte) ((sineSeqA[1] >> 8) & 0xff);
			
			bytestream[byteOffset + 2 * bytesPerSample] = (byte) (sineSeqA[2] & 0xff);
			bytestream[byteOffset + 2 * bytesPerSample + 1] = (byte) ((sineSeqA[2] >> 8) & 0xff);
			
			bytestream[byteOffset + 3 * bytesPerSample] = (byte) (sineSeqA[3] & 0xff);
			bytestream[byteOffset + 3 * bytesPerSample + 1] = (byte) ((sineSeqA[3] >> 8) & 0xff);
			
			bytestream[byteOffset + 4 * bytesPerSample] = (byte) (sineSeqA[4] & 0xff);
			bytestream[byteOffset + 4 * bytesPerSample + 1] = (byte) ((sineSeqA[4] >> 8) & 0xff);
			
			bytestream[byteOffset + 5 * bytesPerSample] = (byte) (sineSeqA[5] & 0xff);
			bytestream[byteOffset + 5 * bytesPerSample + 1] = (byte) ((sineSeqA[5] >> 8) & 0xff);
			
			bytestream[byteOffset + 6 * bytesPerSample] = (byte) (sineSeqA[6] & 0xff);
			bytestream[byteOffset + 6 * bytesPerSample + 1] = (byte) ((sineSeqA[6] >> 8) & 0xff);
			
			bytestream[byteOffset + 7 * bytesPerSample] = (byte) (sineSeqA[7] & 0xff);
			bytestream[byteOffset + 7 * bytesPerSample + 1] = (byte) ((sineSeqA[7] >> 8) & 0xff);	
			
		}
		else
		{
			bytestream[byteOffset] = (byte) (sineSeqB[0] & 0xff);
			bytestream[byteOffset + 1] = (byte) ((sineSeqB[0] >> 8) & 0xff);
			
			bytestream[byteOffset + bytesPerSample] = (byte) (sineSeqB[1] & 0xff);
			bytestream[byteOffset + bytesPerSample + 1] = (byte) ((sineSeqB[1] >> 8) & 0xff);
			
			bytestream[byteOffset + 2 * bytesPerSample] = (byte) (sineSeqB[2] & 0xff);
			bytestream[byteOffset + 2 * bytesPerSample + 1] = (byte) ((sineSeqB[2] >> 8) & 0xff);
			
			bytestream[byteOffset + 3 * bytesPerSample] = (byte) (sineSeqB[3] & 0xff);
			bytestream[byteOffset + 3 * bytesPerSample + 1] = (byte) ((sineSeqB[3] >> 8) & 0xff);
			
			bytestream[byteOffset + 4 * bytesPerSample] = (byte) (sineSeqB[4] & 0xff);
			bytestream[byteOffset + 4 * bytesPerSample + 1] = (byte) ((sineSeqB[4] >> 8) & 0xff);
			
			bytestream[byteOffset + 5 * bytesPerSample] = (byte) (sineSeqB[5] & 0xff);
			bytestream[byteOffset + 5 * bytesPerSample + 1] = (byte) ((sineSeqB[5] >> 8) & 0xff);
			
			bytestream[byteOffset + 6 * bytesPerSample] = (byte) (sineSeqB[6] & 0xff);
			bytestream[byteOffset + 6 * bytesPerSample + 1] = (byte) ((sineSeqB[6] >> 8) & 0xff);
			
			bytestream[byteOffset + 7 * bytesPerSample] = (byte) (sineSeqB[7] & 0xff);
			bytestream[byteOffset + 7 * bytesPerSample + 1] = (byte) ((sineSeqB[7] >> 8) & 0xff);	
		}
	}
	
	/**
	 * Chooses payload bytes per frame from the hex length of the data. n is the byte count plus
	 * the 3-byte length header, rounded down for odd lengths; for example 10 hex characters give n
	 * = 8 and size 10, and 60 give n = 33 and size 40. Only 10, 15, 25 or 40 come back.
	 */
	private int pickBlockSize(int dataLength)
	{
		int n = (dataLength + 6) / 2;
		int realSize = 10;
		if(n <= 10)
		{
			realSize = 10;
		}
		else if(n <= 15)
		{
			realSize = 15;
		}
		else if(n <= 25)
		{
			realSize = 25;
		}
		else if(n <= 40)
		{
			realSize = 40;
		}
		else
		{
			// Every n above 40 ends at 25: when n / 15 is at most 2, n lies between 41 and 44, and
			// none of those is a multiple of 15.
			int res = n / 15;
			if(res > 2)
			{
				res = n / 25;
				if(res > 2)
				{
					realSize = 25;
				}
				else
				{
					realSize = 25;
					if(n % 25 == 0)
					{
						realSize = 25;
					}
					else
					{
						realSize = 25;
					}
				}
			}
			else
			{
				realSize = 25;
				if(n % 15 == 0)
				{
					realSize = 15;
				}
				else
				{
					realSize = 25;
				}
			}
		}
		
		return realSize;
	}
	/**
	 * Encodes one byte, most significant bit first, as eight 8-sample slots, so a byte fills 64
	 * samples, matching the phase-mode symbolLength. A 0 bit writes a full sine period whose sign
	 * follows polarity; a 1 bit writes a one-signed pulse picked by the polarity and lastBit
	 * state, which carries across bytes and is reset by transmitTask at each frame.
	 */
	private void modulatePhaseByte(byte data, byte[] bytestream)
	{
		int idx = 0;
		for (int j = 0; j < 8; j ++)
		{
			// (byte)0x80 is -128; after sign extension the AND still tests only bit 7.
			byte bb = (byte) (j == 0 ? (0x80) : (1 << (8 - j - 1)));
			if((data & bb) != 0)
			{
				// Trace from polarity 0, lastBit 0: bits 1,1,1 give phaseSeqA (polarity 1), then
				// phaseSeqB (polarity 0, lastBit 1), then phaseSeqA (lastBit 0, polarity 1); a 0
				// bit after a single 1 sees polarity 1 and writes sineSeqB.
				if(polarity == 1)
				{
					lastBit = 1;
					polarity = 0;
				}
				else if(lastBit == 1)
				{
					lastBit = 0;
				}
				
				if(lastBit == 0)
				{
					polarity = 1;
				}
				if(lastBit == 0)
				{
					for (idx = j * bytesPerSample * 8; idx < (j + 1) * bytesPerSample * 8;)
					{
						bytestream[byteOffset + idx] = (byte) (phaseSeqA[0] & 0xff);
						bytestream[byteOffset + idx + 1] = (byte) ((phaseSeqA[0] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + bytesPerSample] = (byte) (phaseSeqA[1] & 0xff);
						bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((phaseSeqA[1] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (phaseSeqA[2] & 0xff);
						bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((phaseSeqA[2] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (phaseSeqA[3] & 0xff);
						bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((phaseSeqA[3] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (phaseSeqA[4] & 0xff);
						bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((phaseSeqA[4] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 5 * bytesPerSample] = (byte) (phaseSeqA[5] & 0xff);
						bytestream[byteOffset + idx + 5 * bytesPerSample + 1] = (byte) ((phaseSeqA[5] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 6 * bytesPerSample] = (byte) (phaseSeqA[6] & 0xff);
						bytestream[byteOffset + idx + 6 * bytesPerSample + 1] = (byte) ((phaseSeqA[6] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 7 * bytesPerSample] = (byte) (phaseSeqA[7] & 0xff);
						bytestream[byteOffset + idx + 7 * bytesPerSample + 1] = (byte) ((phaseSeqA[7] >> 8) & 0xff);
					
						idx += 8 * bytesPerSample;
					}
				}
				else
				{
					for (idx = j * bytesPerSample * 8; idx < (j + 1) * bytesPerSample * 8;)
					{
						bytestream[byteOffset + idx] = (byte) (phaseSeqB[0] & 0xff);
						bytestream[byteOffset + idx + 1] = (byte) ((phaseSeqB[0] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + bytesPerSample] = (byte) (phaseSeqB[1] & 0xff);
						bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((phaseSeqB[1] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (phaseSeqB[2] & 0xff);
						bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((phaseSeqB[2] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (phaseSeqB[3] & 0xff);
						bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((phaseSeqB[3] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (phaseSeqB[4] & 0xff);
						bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((phaseSeqB[4] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 5 * bytesPerSample] = (byte) (phaseSeqB[5] & 0xff);
						bytestream[byteOffset + idx + 5 * bytesPerSample + 1] = (byte) ((phaseSeqB[5] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 6 * bytesPerSample] = (byte) (phaseSeqB[6] & 0xff);
						bytestream[byteOffset + idx + 6 * bytesPerSample + 1] = (byte) ((phaseSeqB[6] >> 8) & 0xff);
						
						bytestream[byteOffset + idx + 7 * bytesPerSample] = (byte) (phaseSeqB[7] & 0xff);
						bytestream[byteOffset + idx + 7 * bytesPerSample + 1] = (byte) ((phaseSeqB[7] >> 8) & 0xff);
					
						idx += 8 * bytesPerSample;
					}
				}
			}
			else if(polarity == 0)
			{
				for (idx = j * bytesPerSample * 8; idx < (j + 1) * bytesPerSample * 8;)
				{
					bytestream[byteOffset + idx] = (byte) (sineSeqA[0] & 0xff);
					bytestream[byteOffset + idx + 1] = (byte) ((sineSeqA[0] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + bytesPerSample] = (byte) (sineSeqA[1] & 0xff);
					bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((sineSeqA[1] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (sineSeqA[2] & 0xff);
					bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((sineSeqA[2] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (sineSeqA[3] & 0xff);
					bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((sineSeqA[3] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (sineSeqA[4] & 0xff);
					bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((sineSeqA[4] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 5 * bytesPerSample] = (byte) (sineSeqA[5] & 0xff);
					bytestream[byteOffset + idx + 5 * bytesPerSample + 1] = (byte) ((sineSeqA[5] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 6 * bytesPerSample] = (byte) (sineSeqA[6] & 0xff);
					bytestream[byteOffset + idx + 6 * bytesPerSample + 1] = (byte) ((sineSeqA[6] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 7 * bytesPerSample] = (byte) (sineSeqA[7] & 0xff);
					bytestream[byteOffset + idx + 7 * bytesPerSample + 1] = (byte) ((sineSeqA[7] >> 8) & 0xff);
				
					idx += 8 * bytesPerSample;
				}
			}
			else
			{
				for (idx = j * bytesPerSample * 8; idx < (j + 1) * bytesPerSample * 8;)
				{
					bytestream[byteOffset + idx] = (byte) (sineSeqB[0] & 0xff);
					bytestream[byteOffset + idx + 1] = (byte) ((sineSeqB[0] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + bytesPerSample] = (byte) (sineSeqB[1] & 0xff);
					bytestream[byteOffset + idx + bytesPerSample + 1] = (byte) ((sineSeqB[1] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 2 * bytesPerSample] = (byte) (sineSeqB[2] & 0xff);
					bytestream[byteOffset + idx + 2 * bytesPerSample + 1] = (byte) ((sineSeqB[2] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 3 * bytesPerSample] = (byte) (sineSeqB[3] & 0xff);
					bytestream[byteOffset + idx + 3 * bytesPerSample + 1] = (byte) ((sineSeqB[3] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 4 * bytesPerSample] = (byte) (sineSeqB[4] & 0xff);
					bytestream[byteOffset + idx + 4 * bytesPerSample + 1] = (byte) ((sineSeqB[4] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 5 * bytesPerSample] = (byte) (sineSeqB[5] & 0xff);
					bytestream[byteOffset + idx + 5 * bytesPerSample + 1] = (byte) ((sineSeqB[5] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 6 * bytesPerSample] = (byte) (sineSeqB[6] & 0xff);
					bytestream[byteOffset + idx + 6 * bytesPerSample + 1] = (byte) ((sineSeqB[6] >> 8) & 0xff);
					
					bytestream[byteOffset + idx + 7 * bytesPerSample] = (byte) (sineSeqB[7] & 0xff);
					bytestream[byteOffset + idx + 7 * bytesPerSample + 1] = (byte) ((sineSeqB[7] >> 8) & 0xff);

					idx += 8 * bytesPerSample;
				}
			}
		}
	}
	
	byte[][] waveBuffers;
	/**
	 * Runs on the worker thread once per post. It builds every frame of hexData, encodes each into
	 * its own row of waveBuffers, then plays the rows in a loop until exchange clears running or a
	 * newer exchange changes seqCounter.
	 */
	Runnable transmitTask = new Runnable()
	{
		public void run()
		{
			// Advancing with the same 1..7 wrap as seqCounter lets the loop below tell whether
			// this run still belongs to the current exchange.
			sendSeq ++;
			if(sendSeq > 7)
			{
				sendSeq = 1;
			}
			// Bit-cell modes use 240-byte symbols at both strides; the phase mode uses 64 samples
			// per symbol, 256 bytes in stereo and 128 in mono, which is what writePreamble and
			// modulatePhaseByte fill.
			if(!repeatSend && modulation != 3)
			{
				if(channels == 1)
				{
					symbolLength = 240;
					byteOffset = 2;
					bytesPerSample = 4;
				}
				else
				{
					symbolLength = 240;
					byteOffset = 0;
					bytesPerSample = 2;
				}
			}
			else if(channels == 1)
			{
				symbolLength = 256;
				byteOffset = 2;
				bytesPerSample = 4;
			}
			else
			{
				symbolLength = 128;
				byteOffset = 0;
				bytesPerSample = 2;
			}
			player.play();
			
			if(debugDump)
			{
				File file=new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"soundout");
				try
				{
					outputDump = new FileOutputStream(file);
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
			}
			int blockSize = ProtocolConstants.this.pickBlockSize(hexData.length());
			// In the bit-cell modes, a run of 11 identical 0x00 or 0xFF bytes anywhere in the data
			// forces 10-byte blocks whatever pickBlockSize chose. The test is on the hex text, so
			// 22 matching characters are needed.
			if(!repeatSend && modulation != 3 && (hexData.indexOf("FFFFFFFFFFFFFFFFFFFFFF") != -1
					|| hexData.indexOf("0000000000000000000000") != -1
					|| hexData.indexOf("ffffffffffffffffffffff") != -1))
			{
				blockSize = 10;
			}

			// Each row holds one frame: in the bit-cell modes blockSize + 6 data symbols then 20
			// silent ones; in phase mode a preamble symbol, blockSize + 6 data symbols, one sync
			// symbol and 3 silent ones. Unwritten bytes stay zero, which is the silence.
			if (modulation != 3 && !repeatSend)
			{
				waveBuffers = new byte[ 128 ][ symbolLength * ( blockSize + 5 + 1 + 20 ) ];
			}
			else
			{
				waveBuffers = new byte[ 128 ][ symbolLength * ( blockSize + 5 + 1 + 5 ) ];
			}
			blockBuffer = new byte[ symbolLength ];
			
			int maxFrames;
			// Ceiling of (data bytes + 3 header bytes) / blockSize. Example: 100 bytes at
			// blockSize 25 gives 103 / 25 = 4 remainder 3, so 5 frames.
			if((hexData.length() / 2 + 3) % blockSize == 0)
			{
				maxFrames = (hexData.length() / 2 + 3) / blockSize;
			}
			else
			{
				maxFrames = (hexData.length() / 2 + 3) / blockSize + 1;
			}
			sentFrameCount = maxFrames;
			String[] blocks = new String[maxFrames];
			
			// The first block also carries the 3-byte length header
			if(maxFrames == 1)
			{
				blocks[0] = hexData.substring(0, hexData.length());
			}
			else
			{
				// The first block takes blockSize - 3 data bytes, middle blocks blockSize each and
				// the last whatever remains. For 100 bytes at size 25: bytes 0..21, 22..46,
				// 47..71, 72..96 and 97..99.
				blocks[0] = hexData.substring(0, 2 * (blockSize - 3));
				for (int i = 1; i < maxFrames - 1; i ++)
				{
					blocks[i] = hexData.substring(2 * (blockSize - 3) + 2 * (i - 1) * blockSize,
							2 * (blockSize - 3) + 2 * i * blockSize);
				}
				blocks[maxFrames - 1] = hexData.substring(2 * (blockSize - 3) + 2 * (maxFrames - 2)
						* blockSize, hexData.length());
			}
			
			for (int i = 0; i < maxFrames; i ++)
			{
				byte[] reBlockBuffer = new byte[128];
				// Two-bit size code for the header: 10, 15, 25 and 40 map to 0..3.
				int blockType = blockSize == 10 ? 0 : (blockSize == 15 ? 1 : (blockSize == 25 ? 2 : (blockSize == 40 ? 3 : 0)));
				
				ProtocolConstants.this.blockSize = blockSize;
				// Header byte: size code in bits 6..7, seqCounter in bits 3..5 and address in the
				// low bits, so address has to stay below 8 to keep clear of the sequence bits.
				// Bytes 3 and 4 hold the frame count and this frame's index, each cut to a byte.
				reBlockBuffer[2] = (byte) ((blockType << 6) | (address | (seqCounter << 3)));
				reBlockBuffer[3] = (byte) maxFrames;
				reBlockBuffer[4] = (byte) i;
				byte[] original = new byte[blockSize];
				Arrays.fill(original, (byte) 0);
				int actualLength = blocks[i].length() / 2;
				if(i == 0)
				{
					reBlockBuffer[5] = (byte) 0x00;
					// Total data length in bytes, big-endian over bytes 6 and 7; the receiver
					// reads it back from the same positions of block 0.
					reBlockBuffer[6] = (byte) ((hexData.length() / 2 >> 8) & 0xFF);
					reBlockBuffer[7] = (byte) (hexData.length() / 2 & 0xFF);
					if(actualLength > blockSize - 3)
					{
						System.arraycopy(HexUtil.hexToBytes(blocks[i]), 0, reBlockBuffer, 8, blockSize - 3);
					}
					else
					{
						System.arraycopy(HexUtil.hexToBytes(blocks[i]), 0, reBlockBuffer, 8, actualLength);
						System.arraycopy(original, 0, reBlockBuffer, 8 + actualLength, ProtocolConstants.this.blockSize - actualLength - 3 + 1);
					}
				}
				else
				{
					System.arraycopy(HexUtil.hexToBytes(blocks[i]), 0, reBlockBuffer, 5, actualLength);
					System.arraycopy(original, 0, reBlockBuffer, actualLength + 5, ProtocolConstants.this.blockSize - actualLength);
				}
				// The checksum covers bytes 2 through blockSize + 4, that is header, count, index
				// and padded payload, handed to CrcUtil in hex form; the result goes big-endian
				// into bytes 0 and 1.
				byte[] bb = new byte[blockSize + 5 - 2];
				System.arraycopy(reBlockBuffer, 2, bb, 0, blockSize + 5 - 2);
				String ss = HexUtil.bytesToHex(bb);
				int sum = CrcUtil.crc16Ccitt(ss, ss.length());
				reBlockBuffer[0] = (byte) ((sum >> 8) & 0xFF);
				reBlockBuffer[1] = (byte) (sum & 0xFF);
				
				// Shift the frame by one byte to make room for the start marker
				for(int j = blockSize + 5; j >= 0;j--)
				{
					reBlockBuffer[j + 1] = reBlockBuffer[j];
				}
				reBlockBuffer[0] = (byte) ',';
				// txFrames keeps the final blockSize + 6 bytes, ',' marker first, for getTxFrame;
				// txFrameLength applies to every row of this run.
				Arrays.fill(txFrames[i], (byte) 0);
				System.arraycopy(reBlockBuffer, 0, txFrames[i], 0, blockSize + 5 + 1);
				txFrameLength = blockSize + 5 + 1;
				Arrays.fill(waveBuffers[i], (byte) 0);
				if (!repeatSend && modulation != 3)
				{
					if(modulation == 1)
					{
						// Each byte becomes exactly one symbol at j * symbolLength; blockBuffer is
						// reused, and every call rewrites the same sample positions.
						for (int j = 0; j < blockSize + 5 + 1; j ++)
						{
							ProtocolConstants.this.modulateBit(reBlockBuffer[j], blockBuffer);
							System.arraycopy(blockBuffer, 0, waveBuffers[i], j * symbolLength, blockBuffer.length);
						}
					}
					else if(modulation == 2)
					{
						for (int j = 0; j < blockSize + 5 + 1; j ++)
						{
							ProtocolConstants.this.modulateBitAlt(reBlockBuffer[j], blockBuffer);
							System.arraycopy(blockBuffer, 0, waveBuffers[i], j * symbolLength, blockBuffer.length);
						}
					}
				}
				else
				{
					// Resetting the phase state makes every frame, and every replay of it, start
					// from the same polarity.
					polarity = 0;
					lastBit = 0;
					ProtocolConstants.this.writePreamble(blockBuffer);
					System.arraycopy(blockBuffer, 0, waveBuffers[i], 0, blockBuffer.length);
					int j;
					for (j = 0; j < blockSize + 5 + 1; j++)
					{
						ProtocolConstants.this.modulatePhaseByte(reBlockBuffer[j], blockBuffer);
						System.arraycopy(blockBuffer, 0, waveBuffers[i], (j + 1) * symbolLength, blockBuffer.length);
					}
					// The sync mark goes in the symbol after the last data byte: j is blockSize +
					// 6 after the loop, so index blockSize + 7, and only its first 8 samples are
					// copied while the rest of that symbol stays silent.
					int adjust = bytesPerSample * 8;
					ProtocolConstants.this.writeSync(blockBuffer);
					j++;
					System.arraycopy(blockBuffer, 0, waveBuffers[i], j * symbolLength, adjust);
				}
				byte [] recordData = new byte[ProtocolConstants.this.blockSize + 5 + 1];
				System.arraycopy(reBlockBuffer, 0, recordData, 0, ProtocolConstants.this.blockSize + 5 + 1);
				if(debugDump)
				{
					HexUtil.logHexDump("SendData", HexUtil.bytesToHex(recordData));
				}
			}	
			int idx = 0;
			// Replays the frames in order, wrapping to frame 0 after the last, until running is
			// cleared or seqCounter moves past sendSeq. A write that throws is logged and the same
			// frame is tried again, since idx advances only after write returns.
			while(seqCounter == sendSeq && running)
			{
				if (idx < maxFrames)
				{
					try
					{
						// Volume is forced to the stream maximum before every frame, overriding
						// any change made during the transmission.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						player.write(waveBuffers[idx], 0, waveBuffers[idx].length);
						if(debugDump)
						{
							try
							{
								outputDump.write(waveBuffers[idx]);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						idx ++;
						if(idx == maxFrames)
						{
							idx = 0;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			if(player != null)player.stop();
			if(debugDump)
			{
				try
				{
					outputDump.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Returns the static frame count of the most recent transmission, from whichever instance ran
	 * it.
	 */
	public int getBlockCount()
	{
		return sentFrameCount;
	}
	
	/**
	 * Requires session.busy, which prepareBatch sets, and a wired headset: returns -2147479550
	 * when the session is not busy, Integer.MIN_VALUE without a headset, otherwise 0. On success
	 * the session state becomes 2, which exchange later copies into modulation and so selects
	 * modulateBitAlt.
	 */
	public int configure(CardChannel session)
	{
		int ret = 0;
		
		if(!session.busy)
		{
			ret = -2147479550;
		}
		else if(!audioManager.isWiredHeadsetOn())
		{
			ret = Integer.MIN_VALUE;
		}
		else
		{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			session.dataLength = 1;
			session.fileId = 1;
			session.state = 2;
		}
			
		return ret;
	}
	
	/**
	 * Sends five zero bytes and waits for the reply. The 10 hex characters give n = 8 in
	 * pickBlockSize, so a single 10-byte frame goes out.
	 */
	public int receive(CardChannel session, DataBuffer rxBuffer)
	{
		return exchange(session, "0000000000", rxBuffer, 1);
	}
	
	/**
	 * Sends data, given as hex text of at most 1200 bytes, and blocks until a reply carrying the
	 * same sequence number is assembled in original. Returns 0 on a full reply, 1 on timeout or
	 * error, 2 when external storage is not mounted, and Integer.MIN_VALUE without a headset or
	 * for oversized data.
	 */
	public int exchange(CardChannel session, String data, DataBuffer original, int flag)
	{
		int ret;
		
		if(!audioManager.isWiredHeadsetOn())
		{
			ret = Integer.MIN_VALUE;
		}
		else if(data.length() / 2 > 1200)
		{
			ret = Integer.MIN_VALUE;
		}
		else
		{
			synchronized(this)
			{
				// Wraps 7 to 1, so after the first call the value is never 0 and always fits the
				// 3-bit header field.
				seqCounter ++;
				if(seqCounter > 7)
				{
					seqCounter = 1;
				}
			}
			
			// Sending session.defaultPattern selects the phase mode with its shorter silence tail.
			if(data.equals(session.defaultPattern))
			{
				repeatSend = true;
			}
			else
			{
				repeatSend = false;
			}
			
			hexData = data;
			running = true;
			modulation = session.state;
			
			// release() nulls the player; it is rebuilt here with the static settings and the
			// buffer size the constructor computed.
			if(player == null)
			{
				player = new AudioTrack(AudioManager.STREAM_MUSIC, 
						playSampleRate, 
						playChannelConfig,
						AudioFormat.ENCODING_PCM_16BIT,
						playBufferSize, AudioTrack.MODE_STREAM);
			}
			
			// Posted only after running, hexData, repeatSend and modulation are set, since
			// transmitTask reads them when it starts.
			synchronized(mHandler)
			{
				mHandler.post(transmitTask);
			}
			
			try
			{
				// Gives the worker a short head start before recording begins; the check below
				// posts again if it has not yet caught up.
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			if(recorder == null)
			{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						recordSampleRate, 
						recordChannelConfig,
						AudioFormat.ENCODING_PCM_16BIT,
						recordBufferSize);
			}
			
			byte[] rxBufferSeq = new byte[255];
			Arrays.fill(rxBufferSeq, (byte) 0);
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				ret = 2;
			}
			else
			{
				try
				{
					if(debugDump)
					{
						File file=new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"soundin");
						try
						{
							inputDump = new FileOutputStream(file);
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
					}
					// If the worker has not brought sendSeq level with seqCounter, the queued task
					// is removed and posted afresh, so at most one copy waits in the queue.
					if(sendSeq != seqCounter)
					{
						synchronized(mHandler)
						{
							mHandler.removeCallbacks(transmitTask);
							mHandler.post(transmitTask);
						}
					}
					frameCounter = 0;
					demodulator.reset();
					recorder.startRecording();
					int frameSize = 0;
					int blockSeqTmp = 0;
					int bytePos = 0;
					
					// The timeout counts only reads that decode nothing. Each read is 16384 bytes,
					// about 93 ms of stereo or 186 ms of mono audio at 44100 Hz, so with
					// expectedFrames 1 the limit of 80 empty reads is roughly 7.4 s in stereo.
					while(frameCounter < expectedFrames * 80)
					{
						recorder.read(recordBuffer, 0, bufferSize);
						// Running byte count of everything recorded in this call, passed to the
						// decoder with each buffer.
						bytePos += bufferSize;
						if(debugDump)
						{
							inputDump.write(recordBuffer, 0, bufferSize);
						}
						if(!demodulator.decode(recordBuffer, bufferSize, channels, bytePos))
						{
							frameCounter ++;
							// On timeout, clearing running stops the playback loop, the recorder
							// halts and any queued task is removed before returning 1.
							if(frameCounter >= expectedFrames * 80)
							{
								running = false;
								if(recorder != null)recorder.stop();
								synchronized(mHandler)
								{
									mHandler.removeCallbacks(transmitTask);
								}
								if(debugDump)
								{
									inputDump.close();
								}
								return 1;
							}
						}
						else
						{
							// The positions read here match reBlockBuffer in transmitTask before
							// its one-byte shift: byte 2 header, 3 frame count, 4 index, 6..7
							// total length and payload from 8 in block 0, payload from 5 in later
							// blocks.
							for (int idx = 0; idx < demodulator.blockCount; idx ++)
							{
								// Sequence number sits in bits 3..5 of the header byte
								blockSeq = (byte) ((demodulator.blocks[idx][2] & 0x38) >> 3);
								int blockNo = demodulator.blocks[idx][4];
								// Rejects an index that is negative, beyond the 255-entry
								// seen-table or not below the block's own frame count, which also
								// rules out a count of 0 or less.
								if (blockNo < 0 || blockNo >= rxBufferSeq.length || blockNo >= demodulator.blocks[idx][3])
								{
									continue;
								}
								// Only blocks stamped with the current seqCounter count, so
								// replies to earlier requests are ignored.
								if (blockSeqTmp < demodulator.blocks[idx][3] && blockSeq == seqCounter)
								{			
									// A block can be decoded more than once; rxBufferSeq records
									// each index once and later copies are skipped.
									if(rxBufferSeq[blockNo] == 0)
									{
										// Taken from every accepted block's size minus 8, the
										// first-block payload size, so later blocks land correctly
										// even when they arrive before block 0. With blockSizes 30
										// (size 25 plus 5), block 0 holds 22 bytes at offset 0 and
										// block 2 holds 25 bytes at 22 + 25 = 47.
										payloadLength = demodulator.blockSizes[idx] - 5 - 3;
										
										if (blockNo == 0)
										{
											int partLength = demodulator.blockSizes[idx] - 5 - 3;
											byte[] lenTmp = new byte[2];
											lenTmp[0] = demodulator.blocks[idx][6];
											lenTmp[1] = demodulator.blocks[idx][7];
											String lengthInfo = HexUtil.bytesToHex(lenTmp);
											// The two length bytes are parsed as hex text, giving
											// the unsigned big-endian value 0..65535.
											int length = Integer.parseInt(lengthInfo, 16);
											if (length > original.buffer.length
													|| !fitsRange(8, partLength, demodulator.blocks[idx].length)
													|| !fitsRange(0, partLength, original.buffer.length))
											{
												continue;
											}
											frameSize = length;
											System.arraycopy(demodulator.blocks[idx], 8, original.buffer, 0, partLength);
										}
										else
										{
											int partLength = demodulator.blockSizes[idx] - 5;
											// Computed in long so a large index times partLength
											// cannot overflow before the range checks.
											long destPos = payloadLength + (long) (blockNo - 1) * partLength;
											if (destPos < 0 || destPos > Integer.MAX_VALUE
													|| !fitsRange(5, partLength, demodulator.blocks[idx].length)
													|| !fitsRange((int) destPos, partLength, original.buffer.length))
											{
												continue;
											}
											System.arraycopy(demodulator.blocks[idx], 5, original.buffer, (int) destPos, partLength);
										}
										blockSeqTmp ++;
										rxBufferSeq[blockNo] = 1;
									}
									
									// Raising expectedFrames here also lengthens the timeout of
									// the loop still running, not only of later calls.
									if(expectedFrames <= demodulator.blocks[idx][3])
									{
										expectedFrames = demodulator.blocks[idx][3];
									}
									
									// Indices are distinct and below the count, so reaching the
									// count means every block, block 0 included, has arrived and
									// frameSize is set.
									if(blockSeqTmp == demodulator.blocks[idx][3])
									{
										receivedBlocks = blockSeqTmp;
										running = false;
										recorder.stop();
										if(debugDump)
										{
											inputDump.close();
										}
										// Bytes past frameSize may hold zero padding from the last
										// block; offset marks the true end of the reply.
										original.offset = frameSize;
										
										byte[] recordData = new byte[frameSize];
										System.arraycopy(original.buffer, 0, recordData, 0, frameSize);
										
										if(debugDump)
										{
											HexUtil.logHexDump("ReceiveData", HexUtil.bytesToHex(recordData));
										}
										
										synchronized(mHandler)
										{
											mHandler.removeCallbacks(transmitTask);
										}
										// capacity is filled by HexUtil.statusWord(buffer,
										// frameSize), then offset is lowered by 2, leaving it as
										// the length without the reply's final two bytes.
										original.capacity = HexUtil.statusWord(original.buffer, original.offset);
										original.offset = original.offset - 2;
										
										return 0;
									}
									
								}
							}
						}
					} 
					running = false;
					synchronized(mHandler)
					{
						mHandler.removeCallbacks(transmitTask);
					}
					if(recorder != null)recorder.stop();
					if(debugDump)
					{
						inputDump.close();
					}

				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				// Reached after the loop ends without a full reply or after any exception inside
				// it; playback and recording stop and 1 is returned.
				running = false;
				if(recorder != null)recorder.stop();
				synchronized(mHandler)
				{
					mHandler.removeCallbacks(transmitTask);
					ret = 1;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Plays caller-supplied PCM bytes unchanged, then records expectedFrames * 30 buffers without
	 * decoding them; the audio is kept only when debugDump writes it to a file. Returns
	 * Integer.MIN_VALUE for an empty array, 2 when external storage is not mounted, otherwise 0.
	 */
	public int sendAndListen(CardChannel session, byte[] receiveBytes)
	{
		int ret = 2;
		if(receiveBytes.length <= 0)
		{
			ret = Integer.MIN_VALUE;
		}
		else
		{
			try
			{
				// A null player after release() lands in the catch, and recording still goes
				// ahead.
				player.write(receiveBytes, 0, receiveBytes.length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if(recorder == null)
			{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						recordSampleRate, 
						recordChannelConfig,
						AudioFormat.ENCODING_PCM_16BIT,
						recordBufferSize);
			}
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				try
				{
					if(debugDump)
					{
						File file=new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"soundin2");
						try
						{
							inputDump = new FileOutputStream(file);
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}
					}
					frameCounter = 0;
					demodulator.reset();
					recorder.startRecording();

					// Unlike exchange, every read counts toward the limit; with expectedFrames 1
					// the 30 reads take about 2.8 s in stereo.
					while(frameCounter < expectedFrames * 30)
					{										
						recorder.read(recordBuffer, 0, bufferSize);
						frameCounter ++;
						if(debugDump)
						{
							inputDump.write(recordBuffer, 0, bufferSize);
						}
					} 
					recorder.stop();
					if(debugDump)
					{
						inputDump.close();
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * Only session[0] is touched: it gets command code 0x1000 and busy = true, which configure
	 * checks. Without a wired headset it returns Integer.MIN_VALUE and changes nothing.
	 */
	public int prepareBatch(CardChannel[] session)
	{
		int ret = 0;
		
		if(!audioManager.isWiredHeadsetOn())
		{
			ret = Integer.MIN_VALUE;
		}
		else
		{
			session[0].commandCode = 0x1000;
			session[0].busy = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns a copy of row space from the last transmission, txFrameLength bytes with the ','
	 * marker first. space must be below 128; rows at or past getBlockCount() hold what an earlier
	 * run left there.
	 */
	public byte[] getTxFrame(int space)
	{
		byte[] buffer = new byte[txFrameLength];
		System.arraycopy(txFrames[space], 0, buffer, 0, txFrameLength);
		return buffer;
	}
	
	/**
	 * Static, so it reports the block count of the last complete reply from any instance; timeouts
	 * leave it unchanged.
	 */
	public int getReceivedBlocks()
	{
		return receivedBlocks;
	}
	
	/**
	 * Resets the session's data length and returns 0 in every case.
	 */
	public int clearStatus(CardChannel session)
	{
		session.dataLength = 0;
		return 0;
	}
	/**
	 * Checks that offset through offset + length lies inside capacity. Comparing with capacity -
	 * length avoids overflow from adding offset and length; for example offset 8, length 22,
	 * capacity 30 passes since 8 <= 8, while capacity 29 fails.
	 */
	private static boolean fitsRange(int offset, int length, int capacity)
	{
		return offset >= 0 && length >= 0 && offset <= capacity - length;
	}

	/**
	 * Copies one decoded row of blockLength bytes out of the decoder so the caller gets its own
	 * array; space indexes the decoder's decodedBlocks.
	 */
	public byte[] getRxFrame(int space)
	{
		byte[] data = new byte[demodulator.blockLength];
		System.arraycopy(demodulator.decodedBlocks[space], 0, data, 0, demodulator.blockLength);
		return data;
	}
	
	/**
	 * Both objects are set to null after release; exchange re-creates each when it is null.
	 */
	public void release()
	{
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
		
		if(player != null)
		{
			player.release();
			player = null;
		}
	}
}
