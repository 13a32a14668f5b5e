/*
 * Exchanges APDUs with a contactless smart card over Android IsoDep. transmit takes each command
 * as a hex string and fills a DataBuffer with the response and its status word. connect opens the
 * IsoDep link for the CardChannel's tag. transceiveChained handles the length-correction and
 * chained-response status words. disconnect or reset closes the link so the next connect reopens
 * it. The connected flag and the IsoDep object belong to the instance, but the last connected tag
 * is static and shared by every instance.
 */
package com.seltarix.bluetooth;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;

import java.io.IOException;
import java.util.Arrays;

public class NfcCardReader implements ReturnCodes, SizeFlags {
    /**
     * The class name is read from the stack trace of an Exception built during static
     * initialisation, so it is the name of this class.
     */
    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";
    public static final short STATUS_OK = (short) 0x9000;
    private static final byte SW1_SUCCESS = (byte) 0x90;
	private static final byte SW1_MORE = (byte) 0x61;
	private static final byte SW1_LENGTH = (byte) 0x6C;
	private static final byte[] GET_RESPONSE_APDU = { 0x00, (byte) 0xC0, 0x00, 0x00, 0x00 };
	public static final byte[] ERROR_SW = {(byte) 0x6F,0x00};
    private boolean connected = false;
    private Tag tag;
	/**
	 * Static, so every instance compares against the tag most recently connected by any instance;
	 * it is set only after a successful connect.
	 */
	private static Tag lastTag = null;
    private IsoDep isoDep;
    private static NfcCardReader instance = null;
    private Context context = null;
    

    public NfcCardReader(Context context){
    	this.context = context;
    	connected = false;
    }

    private static byte combineNibbles(byte high, byte low) {
		// Each ASCII hex digit is parsed through Byte.decode with a 0x prefix, and the high nibble
		// is shifted left by four and XORed with the low one; for example '3' and 'F' give 0x3F.
		byte combined = (byte) ((Byte.decode("0x" + new String(new byte[] { high }))
				.byteValue() << 4) ^ (Byte.decode("0x" + new String(new byte[] { low }))
				.byteValue()));
		return combined;
	}

	private String bytesToHex(byte[] data, int length) {
		byte[] hexBuffer = new byte[length * 2];
		byte[] hexTable = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
		for (int i = 0; i < length; i++) {
			// The byte is sign-extended into k, so the mask after the shift is needed: 0xA5
			// becomes -91, -91 >> 4 is -6, and -6 & 0x0f is 10.
			int k = data[i];
			k = k >> 4 & 0x0f;
			hexBuffer[i * 2] = hexTable[k];
			k = data[i];
			k = k & 0x0f;
			hexBuffer[i * 2 + 1] = hexTable[k];
		}
		return new String(hexBuffer).toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] hexBytes = hex.getBytes();
		// Two characters make one byte, and an odd trailing character is ignored.
		byte[] outputBytes = new byte[hexBytes.length / 2];
		for (int i = 0; i < outputBytes.length; i++) {
			outputBytes[i] = combineNibbles(hexBytes[i * 2], hexBytes[i * 2 + 1]);
		}
		return outputBytes;
	}
	
	/**
	 * Sends a command, resends it with the corrected length on 6Cxx and
	 * collects chained 61xx responses with GET RESPONSE.
	 */
	private byte[] transceiveChained(byte[] command) throws IOException {
		byte[] response = null;
		while (true) {
			byte[] receivedChunk = isoDep.transceive(command);
			if (receivedChunk == null) {
				return response;
			}
			// A chunk shorter than two bytes has no status word and is returned as it is.
			int sw12Start = receivedChunk.length - 2;
			if (sw12Start < 0) {
				response = receivedChunk;
				return response;
			}
			if (receivedChunk[sw12Start] == SW1_LENGTH) {
				// On 6Cxx the last byte of the command, its expected length, is overwritten with
				// the length the card asked for, and the same command is resent; this changes the
				// caller's array.
				command[command.length - 1] = receivedChunk[sw12Start + 1];
				continue;
			}
			else {
				if (response == null) {
					response = receivedChunk;
				}
				else {
					// Each new chunk overwrites the previous status word, so AA BB 61 02 followed
					// by CC DD 90 00 gives AA BB CC DD 90 00.
					int responseSw12Start = response.length - 2;
					byte[] concat = Arrays.copyOf(response, responseSw12Start + receivedChunk.length);
					System.arraycopy(receivedChunk, 0, concat, responseSw12Start, receivedChunk.length);
					response = concat;
				}
				if (receivedChunk[sw12Start] != SW1_MORE) {
					break;
				}
				// 61 00 ends the chain, and SW1 is rewritten to 0x90 so the result ends with 90
				// 00.
				if (receivedChunk[sw12Start + 1] == 0x00) {
					response[response.length - 2] = SW1_SUCCESS;
					break;
				}
				// A fresh copy is sent so that a length byte rewritten on a later 6Cxx never
				// touches the shared constant.
				command = GET_RESPONSE_APDU.clone();
			}
		}
		return response;
	}
    
	/**
     * Connects to the session's tag over IsoDep unless already connected.
     * @return 0, or Integer.MIN_VALUE if the connection fails
     */
    public int connect(CardChannel cardSession) {
    	int returnCode = 0;
    	tag = cardSession.nfcTag;
    	// Setup runs whenever the reader is not marked connected; once connected, the method
    	// returns 0 without touching the tag.
    	if (tag == null || connected == false) {
    		Log.e(logTag, "nfc连接");
    		Log.e(logTag, "isConnected = " + connected);
    		Log.e(logTag, "nfcTag = " + isoDep);
    		// The IsoDep object is reused across disconnects and rebuilt only when the tag's
    		// hashCode differs from the last connected tag.
    		if (isoDep == null) {
    			Log.e(logTag, "nfcTag又被初始化了");
    			isoDep = IsoDep.get(tag);
    		} else {
    			if (tag != null
    					&& lastTag != null
    					&& (tag.hashCode() != lastTag.hashCode())) {
    				isoDep = IsoDep.get(tag);
    			}
    		}
    		Log.e(logTag, "nfcTag.hashcode = "+ isoDep.hashCode());
    		for (String techs: tag.getTechList()) {
				Log.i(logTag, "support : "+techs);
			}
    		
    		Log.e(logTag, "infcTag.isConnected() = " + isoDep.isConnected());
    		if (!isoDep.isConnected()) {
    			try {
					isoDep.connect();
				} catch (IOException e) {
					e.printStackTrace();
					return Integer.MIN_VALUE;
				}
    			lastTag = tag;
    		}
    		// Reached only after the link is open, whether it was opened just now or earlier.
    		connected = true;
    	}
    	return returnCode;
    }

    public int prepare(CardChannel cardSession,DataBuffer apdu) {
    	
        return 0;
    }
    
 
    /**
     * Sends a hex encoded APDU over NFC and copies the response into
     * rspBuffer. On a 6F00 response the connection is reopened and the
     * command is sent once more.
     */
    public int transmit(CardChannel cardSession,String data, DataBuffer rspBuffer, int rspBufferLength) {
    	String send_command = data;
    	Log.e(logTag, "sending ="+send_command);
    	byte[] response = null;
    	byte[] command = HexUtil.hexToBytes(send_command);
    	
    	try {
    		response = transceiveChained(command);
		} catch (IOException e) {
			e.printStackTrace();
            return Integer.MIN_VALUE;
		}
    	Log.e(logTag, "receive ="+bytesToHex(response, response.length));
    	
    	// When the first two response bytes equal ERROR_SW, the link is closed and reopened and
    	// the same command is sent once more; if that resend throws, the first response is kept.
    	if ((response[0] == ERROR_SW[0]) && (response[1] == ERROR_SW[1]) && isoDep != null) {
    		Log.e(logTag, "出错指令："+bytesToHex(command, command.length));
    		try {
				disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		connect(cardSession);
            try {
				response = transceiveChained(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// The response, status word included, must fit in rspBuffer.buffer; nothing is copied when
    	// it does not.
    	if (response.length > rspBuffer.buffer.length) {
    		Log.e(logTag, "response too long: " + response.length);
    		return Integer.MIN_VALUE;
    	}
    	System.arraycopy(response, 0, rspBuffer.buffer, 0, response.length);
    	rspBuffer.capacity = HexUtil.statusWord(rspBuffer.buffer,response.length);
    	// offset points at the status word, so a five-byte response gives offset 3.
    	rspBuffer.offset = response.length - 2;
        return 0;
    }

    public int configure(CardChannel applet[]) {
        // Needs an array of at least three channels; only the third one is changed.
        applet[2].commandCode = 524288;
        applet[2].busy = true;

        return 0;
    }

    /**
     * Clears the session's data length and closes the NFC connection.
     */
    public int reset(CardChannel applet) {
        // A failed close is logged and swallowed, so reset always returns 0.
        applet.dataLength = 0;
        try {
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return 0;
    }

    public void disconnect() throws IOException {
    	if (isoDep != null) {
    		// The IsoDep object is closed but kept, so the next connect reuses it for the same
    		// tag; clearing connected makes that connect run its setup again.
    		isoDep.close();
    		Log.w(logTag, "nfc关闭");
    	}
    	connected = false;
    }

    public void release() {
    }
}
