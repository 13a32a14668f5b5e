/*
 * Runs APDU exchanges with a Bluetooth card reader or POS terminal over a BluetoothChatService
 * link. The constructor starts two HandlerThreads. messageHandler takes state and read events from
 * the service and unpacks each reply into the shared response buffer. waitHandler runs
 * waitRunnable, which ticks waitTimes every 100 ms. openDevice and sendApdu post that runnable and
 * then spin on the calling thread until the connection state changes, response.capacity or
 * response.size turns non-zero, or waitTimes reaches a limit. sendApdu sends nothing until
 * messageHandler has recorded STATE_CONNECTED, so openDevice has to connect first.
 */
package com.seltarix.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.crypto.AppConfig;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;
import com.seltarix.crypto.TripleDesCipher;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;
import com.seltarix.jni.ApduEncrypt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class BluetoothTspChannel implements ReturnCodes, SizeFlags {

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int MESSAGE_WRITE = 4;
	public static final int MESSAGE_TOAST = 5;
    /**
     * A received frame whose hex text equals this string, ignoring case, resets the session and
     * posts message 400 to the caller's handler.
     */
    private static String DISCONNECT_FRAME = "520006444953434f4e";
	public static final String TOAST_KEY = "toast";

	/**
	 * The top stack frame of an Exception made during class initialisation names this class, and
	 * that name builds logTag.
	 */
	private static String className = new Exception().getStackTrace()[0]
			.getClassName();
	private static String logTag = "<" + className + ">";

	public static int BUFFER_LENGTH = 10;

	public static int STATUS_IDLE = 0;
	public static int STATUS_WAITING = 1;
	public static int STATUS_CONNECTING = 3;
	public static int STATUS_ERROR = 5;
	public static int STATUS_TIMEOUT = 5;
	public static int STATUS_CLOSED = 6;

	public static byte FRAME_TYPE_DATA = 2;
	public static byte FRAME_TYPE_ACK = 3;
	public static byte CMD_SELECT = (byte) 0x82;
	public static byte CMD_STATUS = (byte) 0x83;

	private static int MASK_16BIT = 0xffff;
	private static byte FLAG_NONE = 0x00;
	private static byte FLAG_FIRST = 0x01;
	private static byte FLAG_SECOND = 0x02;
	private static byte FLAG_THIRD = 0x03;

	public static byte FRAME_HEAD1 = 0x55;
	public static byte FRAME_HEAD2 = (byte) 0xAA;
	public static byte FRAME_TAIL1 = (byte) 0xCC;
	public static byte FRAME_TAIL2 = (byte) 0x33;
	public static byte CMD_SEND = 0x51;
	public static byte ACK_OK = (byte) 0x41;
	public static byte ACK_ERROR = 0x45;
	public static byte CMD_REPLY = 0x58;
	public static byte CMD_RESULT = 0x59;
	/**
	 * Static, so every instance shares it. It is incremented before each POS send and wraps from
	 * 0xFF to 0x00, so the first frame after load carries 0x45.
	 */
	private static int frameSequence = 0x44;

	boolean verboseLog = true;

	boolean loggingEnabled = true;

	boolean checkEnabled = true;

	boolean traceEnabled = true;

	boolean hexDumpEnabled = false;

	/**
	 * Evaluated once when the object is built, so later changes to the three flags do not change
	 * it.
	 */
	boolean anyFlagSet = verboseLog || loggingEnabled || checkEnabled;

	byte[] receiveBuffer = new byte[BUFFER_LENGTH];

	private BluetoothDevice device;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothChatService connector = null;

	public DataBuffer response = new DataBuffer();

	// Advanced by waitRunnable on its own thread while sendApdu and openDevice spin on it.
	private volatile int waitTimes = 0;
	private int repeatCount = 0;
	// Cleared by the calling thread to end waitRunnable's loop.
	private volatile boolean waiting = false;

	private HandlerThread waitThread = null;
	private HandlerThread messageThread = null;
	private Handler waitHandler = null;
	private Handler messageHandler = null;
	// Set by messageHandler's thread, read by sendApdu after the reply.
	private volatile int state = 0;

	private Context context = null;

	long sendStartTime = 0;
	long elapsedTime = 0;

	/**
	 * Filled by sendApdu in POS mode. messageHandler writes it back when a reply carries ACK_OK in
	 * byte 5.
	 */
	private byte[] ackBuffer = new byte[12];

	/**
	 * When true, the next reply keeps all of its bytes as data and reports capacity 0x9000 instead
	 * of reading a status word.
	 */
	private boolean ignoredAck = false;
	private ApduEncrypt apduEncrypt;
	/**
	 * Becomes true once openDevice sees a connection. After that, waitRunnable counts every tick
	 * whatever the bond state is.
	 */
	boolean waitFlag = false;

	private String deviceAddress = "";
	private Handler callbackHandler = null;

	public BluetoothTspChannel(final Context context,
			final CardChannel cardSession, Handler handler) {

		callbackHandler = handler;
		this.context = context;
		apduEncrypt = ApduEncrypt.getInstance(this.context);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Everything else, including both threads and the connector, is set up only when the
		// device has a default adapter.
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			}
			waitFlag = false;
			waitThread = new HandlerThread(
					"tspWait");
			waitThread.start();
			waitHandler = new Handler(waitThread.getLooper());
			messageThread = new HandlerThread(
					"tspMessage");
			messageThread.start();
			messageHandler = new Handler(messageThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGE_STATE_CHANGE:
						// The new state is mirrored into cardSession. State 0 posts message 300 so
						// the caller learns of the loss.
						state = msg.arg1;
						cardSession.statusCode = state;
						if (state == 0) {
							callbackHandler
									.sendEmptyMessage(300);
						}
						break;

					case MESSAGE_READ:
						byte[] received = (byte[]) msg.obj;
						// POS replies use arg1 as the byte count. A zero-length read sets
						// response.size, which sendApdu treats as a finished exchange.
						if (AppConfig.POS_MODE) {
							if (msg.arg1 == 0) {
								response.size = 0x6A88;
								return;
							}
							LogManagerMiddWare.MiddAndTransD(logTag, " rcvbuff0000=" + HexUtil.bytesToHex(received, msg.arg1));
							// A frame shorter than 14 bytes or larger than either buffer is
							// dropped, so sendApdu keeps waiting until it times out.
							if (msg.arg1 < 14 || msg.arg1 > received.length
									|| msg.arg1 - 14 > response.buffer.length) {
								return;
							}
							// payload sits between the 11-byte header and the 3-byte trailer
							response.offset = msg.arg1 - 9-5;
							System.arraycopy(received, 11, response.buffer, 0, msg.arg1 - 14);
							// Either branch sets a non-zero capacity, which is what ends the spin
							// loop in sendApdu.
							if (received[5] == ACK_OK) {
								response.capacity = 0x9000;
							    connector.write(ackBuffer);
							    Log.i("TAG", "往pos端发送ACK:" + HexUtil.bytesToHex(ackBuffer));
							} else {
								response.capacity = 0x9001;
							}					
							return;
						}
						// Non-POS path: either a disconnect notice, an enciphered reply, or a
						// plain reply with a three-byte header.
						int rcvBuffLen = msg.arg1;
						String rescStr = HexUtil.bytesToHex(received,msg.arg1);
			             if(!TextUtils.isEmpty(rescStr)&&DISCONNECT_FRAME.equalsIgnoreCase(rescStr)){
			            	 resetSession();
			                callbackHandler
							.sendEmptyMessage(400);
			                 return;
			             }
						LogManagerMiddWare.MiddAndTransD(logTag, " rcvbuff0000=" + rescStr);
						
						if (hexDumpEnabled) {
							HexUtil.logHexDump("(key->phone):", HexUtil
									.bytesToHex(received, msg.arg1));
						}
						// While a session key is held, only frames with 0x01 in byte 3 are used.
						// Their body from byte 4 is deciphered, and any other frame returns
						// without setting capacity.
						if (apduEncrypt.isHaveRandom()) {
							if (rcvBuffLen < 4 || rcvBuffLen > received.length) {
								return;
							}
							if (received[3] == 0x01) {
								byte[] rcvBuff = new byte[rcvBuffLen - 4];
								System.arraycopy(received, 4, rcvBuff, 0,
										rcvBuffLen - 4);
								String msrApdu = apduEncrypt
										.getDeciphStr(HexUtil
												.bytesToHex(rcvBuff));
								byte[] apduRcvBuff = HexUtil
										.hexToBytes(msrApdu);
								// first two bytes of the deciphered data hold the length
								String mString = msrApdu.substring(0, 4);
								// The first four hex digits give the data length. For deciphered
								// "0004AABB9000", apduLen is 4, AABB9000 is copied, offset is cut
								// to 2, and HexUtil.statusWord gets the untrimmed length 4.
								int apduLen = Integer.parseInt(mString, 16);
								if (apduRcvBuff == null
										|| apduLen > apduRcvBuff.length - 2
										|| apduLen > response.buffer.length) {
									return;
								}
								response.offset = apduLen;
								System.arraycopy(apduRcvBuff, 2, response.buffer,
										0, response.offset);
								if (ignoredAck) {
									ignoredAck = false;
									response.capacity = 0x9000;
								} else {
									response.offset -= 2;
									response.capacity = HexUtil.statusWord(
											response.buffer, response.offset + 2);

								}
								LogManagerMiddWare.MiddAndTransD(logTag,
										" nRet.SW111=" + response.capacity);
							}
							return;
						}

						// Plain reply: bytes after the header are copied. An 8-byte frame gives
						// offset 5, trimmed to 3 once the final two bytes are handed to
						// HexUtil.statusWord.
						if (msg.arg1 < 3 || msg.arg1 > received.length
								|| msg.arg1 - 3 > response.buffer.length) {
							return;
						}
						response.offset = msg.arg1 - 3;
						System.arraycopy(received, 3, response.buffer, 0,
								msg.arg1 - 3);
						if (ignoredAck) {
							ignoredAck = false;
							response.capacity = 0x9000;
						} else {
							response.offset -= 2;
							response.capacity = HexUtil.statusWord(
									response.buffer, response.offset + 2);

						}
						LogManagerMiddWare.MiddAndTransD(logTag,
								" nRet.SW000=" + response.capacity);

						break;
					case MESSAGE_TOAST:
						Toast.makeText(BluetoothTspChannel.this.context,
								msg.getData().getString(TOAST_KEY),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
			connector = new BluetoothChatService(context, messageHandler);
			// dataLength 1 marks the channel as set up, and disconnect puts it back to 0.
			cardSession.dataLength = 1;
		}
	}

	/**
	 * XOR of length bytes from start, seeded with the first byte. In a POS frame, start 2 and
	 * length 7 + payload cover everything between the two head bytes and the checksum slot.
	 */
	private byte computeChecksum(byte[] data, int start, int length) {
		if (data == null) {
			return (Byte) null;
		}
		byte checksum = data[start];
		for (int i = 1; i < length; ++i) {
			checksum ^= data[i + start];
		}
		return checksum;
	}

	/**
	 * With padding, the byte count goes in front as four hex digits, so "00A40400" becomes
	 * "000400A40400". That string goes through tripleDesMac with the session key, and "01" is
	 * prefixed to mark enciphered content.
	 */
	private String encryptCommand(String strCommand, String strSKey,
			boolean needPadding) {
		TripleDesCipher des = new TripleDesCipher();
		if (needPadding) {
			String lLength = HexUtil.intToHex(strCommand.length() / 2, 4);
			strCommand = lLength + strCommand;
			strCommand = des.tripleDesMac(strCommand, strSKey, true);
			return "01" + strCommand;
		}
		return des.tripleDesMac(strCommand, strSKey, false);
	}

	/**
	 * XOR of the bytes starting from zero, used as the fourth byte of the plain four-byte header.
	 */
	private byte computeXor(byte[] data, int start, int length) {
		if (data == null) {
			return (Byte) null;
		}
		byte checksum = 0;
		for (int i = 0; i < length; ++i) {
			checksum ^= data[i + start];
		}
		return checksum;
	}

	/**
	 * Stops the link but keeps the connector and threads, so openDevice can reconnect later.
	 */
	public int disconnect(CardChannel cardSession) {
		cardSession.dataLength = 0;
		if (connector != null) {
			connector.stop();
			cardSession.statusCode = 0;
		}
		waitFlag = false;
		return 0;
	}

	/**
	 * Requires busy, which initSession sets. atrHex carries the remote device's address. The
	 * stored session key is cleared, so the first exchange goes out unenciphered.
	 */
	public int openDevice(CardChannel cardSession, int nTimeout) {
		if (!cardSession.busy) {
			return 0x80001002;
		}
		cardSession.dataLength = 1;
		cardSession.fileId = 0x01;
		cardSession.state = 2;
		SessionStore.writeValue(context, "SESSIONKEY", "");
		if (cardSession.atrHex == null || cardSession.atrHex.length() == 0) {
			return 0x80000000;
		}
		LogManagerMiddWare.MiddAndTransD(logTag, "TSP_Open dev.strDeviceName=" + cardSession.atrHex);
		// The empty branch keeps the BluetoothDevice already looked up when the address has not
		// changed.
		if (!TextUtils.isEmpty(deviceAddress)
				&& deviceAddress.equals(cardSession.atrHex)) {
		} else {
			deviceAddress = cardSession.atrHex;
			device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		}


		waitFlag = false;
		waitTimes = 0;
		waiting = true;

		connector.connect(device);

		int time;
		// Each tick is 100 ms, so nTimeout counts seconds. For example, 3 gives 30 ticks, and 0
		// defaults to 60 ticks, about 6 s.
		synchronized (waitHandler) {
			waitHandler.post(waitRunnable);
			if (nTimeout == 0) {
				time = 60;
			} else {
				time = nTimeout * 10;
			}
		}
		// Returns 0 on connect, Integer.MIN_VALUE when the service reports state 0 or 1, and 1
		// when the ticks run out. It polls every 5 ms.
		while (waitTimes < time) {
			if (connector.state == 3) {
				waiting = false;
				waitFlag = true;
				waitHandler.removeCallbacks(waitRunnable);

				cardSession.statusCode = connector.state;
				return 0;
			}
			if (connector.state == 0
					|| connector.state == 1) {
				waiting = false;
				waitHandler.removeCallbacks(waitRunnable);

				cardSession.statusCode = connector.state;
				return Integer.MIN_VALUE;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		waiting = false;
		waitHandler.removeCallbacks(waitRunnable);

		cardSession.statusCode = connector.state;
		return 1;
	}

	/**
	 * Sends a fixed five-byte zero command. With timeout 1 it gets the default 300-tick wait.
	 */
	public int sendCommand(CardChannel cardSession, DataBuffer response) {
		String command = "0000000000";
		return sendApdu(cardSession, command, response, 1);
	}

	public int sendApdu(CardChannel cardSession, String hexCommand,
			DataBuffer result, int timeOut) {

		LogManagerMiddWare.MiddAndTransD(logTag, "strCommand=" + hexCommand);

		// The state check reads what messageHandler last stored, not the connector directly.
		if (state != STATE_CONNECTED) {
			LogManagerMiddWare.MiddAndTransD(logTag,
					"mStatus != mChatService.STATE_CONNECTED)");
			cardSession.statusCode = state;
			return 0x08000001;
		}

		if (traceEnabled) {
			HexUtil.logHexDump("(phone->key):", hexCommand);
		}

		// buffer written again on a resend; only the plain framing sets it
		byte[] btBuff = null;
		// With a session key held, the APDU goes out enciphered behind the "01" marker.
		String strCommand = apduEncrypt.isHaveRandom()
				? encryptCommand(hexCommand, SessionStore.readValue(context, "SESSIONKEY"), true)
				: hexCommand;
		// POS frame: two head bytes, 0, a length from intToBytes(payload + 4), CMD_SEND, sequence
		// byte, payload length, payload, checksum, and two tail bytes. A 5-byte APDU gives a
		// 17-byte frame with the checksum at index 14. This path frames hexCommand, not the
		// enciphered string.
		if (AppConfig.POS_MODE) {
			verboseLog = true;
			LogManagerMiddWare.MiddAndTransE(logTag, "send data len = "
					+ hexCommand.length());
			int lenBytes = hexCommand.length() / 2;
			byte[] sendBuffer = new byte[lenBytes + 12];
			sendBuffer[0] = FRAME_HEAD1;
			sendBuffer[1] = FRAME_HEAD2;
			sendBuffer[2] = 0;
			// Payloads over 1274 bytes are rejected before anything is written.
			if ((lenBytes + 6) > 1280) {
				return Integer.MIN_VALUE;
			}

			byte[] rescLenByte = HexUtil.intToBytes(((lenBytes + 4)));

			sendBuffer[3] = rescLenByte[0];
			sendBuffer[4] = rescLenByte[1];

			sendBuffer[5] = 0x00;
			if (frameSequence == 0xFF) {
				frameSequence = 0x00;
			} else {
				frameSequence += 1;
			}
			sendBuffer[5] = CMD_SEND;
			sendBuffer[6] = (byte) (frameSequence & 0xFF);

			byte[] rescByte = HexUtil.intToBytes((lenBytes));
			sendBuffer[7] = rescByte[0];
			sendBuffer[8] = rescByte[1];
			byte[] apduBuff = new byte[lenBytes];
			System.arraycopy(HexUtil.hexToBytes(hexCommand), 0, sendBuffer, 9,
					lenBytes);
			sendBuffer[9 + lenBytes] = computeChecksum(sendBuffer, 2, 9 + lenBytes - 2);
			sendBuffer[9 + lenBytes + 1] = FRAME_TAIL1;
			sendBuffer[9 + lenBytes + 2] = FRAME_TAIL2;

			String str_Head = HexUtil.bytesToHex(sendBuffer);
			if (verboseLog) {
				LogManagerMiddWare.MiddAndTransE(logTag, "btPosSendBuff往下发的数据：="
						+ str_Head);
			}
			if (hexDumpEnabled) {
				HexUtil.logHexDump("(phone->key):", HexUtil
						.bytesToHex(sendBuffer));
			}
			sendStartTime = System.currentTimeMillis();
			response.capacity = 0;
			response.size = 0;
			// acknowledgement frame sent back once the reply arrives
			ackBuffer[0] = FRAME_HEAD1;
			ackBuffer[1] = FRAME_HEAD2;
			ackBuffer[2] = 0;
			byte[] ackLenByte = HexUtil.intToBytes(4);
			ackBuffer[3] = ackLenByte[0];
			ackBuffer[4] = ackLenByte[1];
			// CMD_REPLY with the same sequence byte and a zero length field answers the frame just
			// sent.
			ackBuffer[5] = CMD_REPLY;
			ackBuffer[6] = (byte) (frameSequence & 0xFF);
			byte[] nRetLen = HexUtil.intToBytes(0);
			ackBuffer[7] = nRetLen[0];
			ackBuffer[8] = nRetLen[1];
			ackBuffer[9] = computeChecksum(ackBuffer, 2, 7);
			ackBuffer[10] = FRAME_TAIL1;
			ackBuffer[11] = FRAME_TAIL2;
			connector.write(sendBuffer);
		} else {
			// Plain frame: 0x42, a big-endian 16-bit length, the XOR of the payload, then the
			// payload. Payload 01 02 04 becomes 42 00 03 07 01 02 04.
			int lenBytes = strCommand.length() / 2;
			byte[] headBuff = new byte[4];
			byte[] apduBuff = new byte[lenBytes];
			apduBuff = HexUtil.hexToBytes(strCommand);
			headBuff[0] = 0x42;
			headBuff[1] = (byte) ((lenBytes >> 8) & 0xFF);
			headBuff[2] = (byte) (lenBytes & 0xFF);
			headBuff[3] = computeXor(apduBuff, 0, strCommand.length() / 2);
			btBuff = new byte[lenBytes + 4];
			System.arraycopy(headBuff, 0, btBuff, 0, 4);
			System.arraycopy(apduBuff, 0, btBuff, 4, strCommand.length() / 2);
			if (verboseLog) {
				String str_Head = HexUtil.bytesToHex(btBuff);
				LogManagerMiddWare.MiddAndTransD(logTag, "SendStr=" + str_Head);
			}
			if (hexDumpEnabled) {
				HexUtil.logHexDump("(phone->key):", HexUtil
						.bytesToHex(btBuff));
			}
			sendStartTime = System.currentTimeMillis();
			response.capacity = 0;
			response.size = 0;
			connector.write(btBuff);
		}
		{
			// Limits are in 100 ms ticks. Commands containing 80CE wait 600 ticks and 80F6 waits
			// 50. A timeOut above 12 waits (timeOut + 5) * 10 ticks, so 20 gives 250, and anything
			// else waits 300.
			int time = 0;
			waitTimes = 0;
			waiting = true;
			repeatCount = 0;
			synchronized (waitHandler) {
				waitHandler.post(waitRunnable);
			}

			// Matching searches the whole hex string, so these digits anywhere in the command, not
			// only at the start, pick the longer or shorter wait.
			if (hexCommand.indexOf("80CE") != -1
					|| hexCommand.indexOf("80ce") != -1) {
				time = 6 * 10 * 10;
			} else if (hexCommand.indexOf("80F6") != -1
					|| hexCommand.indexOf("80f6") != -1) {
				time = 5 * 10;
			} else {
				if (timeOut > 12) {
					time = (timeOut + 5) * 10;
				} else {
					time = 30 * 10;
				}
			}

			// waitTimes is advanced by waitRunnable; the reply is filled in by messageHandler
			while (waitTimes < time) {
				// Capacity 0x6A88 or 0x9401 resends the frame up to ten times. Each resend resets
				// the tick count, so one call can wait up to eleven full limits.
				if (response.capacity != 0) {
					if ((response.capacity == 0x6A88)
							|| response.capacity == 0x9401) {
						if (repeatCount < 10) {
							Log.v(logTag, "iRepeatSendTimes1111=" + repeatCount);
							waitTimes = 0;
							response.capacity = 0;
							response.size = 0;
							repeatCount++;
							connector.write(btBuff);
							continue;
						}
					}
					// Elapsed milliseconds since the first write are returned in result.mode.
					elapsedTime = System.currentTimeMillis() - sendStartTime;
					result.mode = (int) elapsedTime;
					if (state != STATE_CONNECTED) {
						cardSession.statusCode = state;
						apduEncrypt.setReset();
						return 0x08000001;
					}
					// Only offset bytes are copied, so result.buffer must be at least as large as
					// the reply data.
					result.capacity = response.capacity;
					result.offset = response.offset;
					System.arraycopy(response.buffer, 0, result.buffer, 0,
							result.offset);
					cardSession.statusCode = state;
					waiting = false;
					waitHandler.removeCallbacks(waitRunnable);
					if (verboseLog) {
						String str_Head = HexUtil.bytesToHex(result.buffer,
								result.offset);
						LogManagerMiddWare.MiddAndTransD(logTag, "RcvStr="
								+ str_Head + "  SW ="
								+ HexUtil.intToHex(result.capacity, 4));
					}
					if (traceEnabled) {
						String str_Trace = HexUtil.bytesToHex(
								response.buffer,
								response.offset + 2);
						HexUtil.logHexDump("(key->phone):", str_Trace);
					}
					// setReset runs on every exit after a send, whether the exchange succeeded,
					// failed or timed out.
					apduEncrypt.setReset();
					return 0;

				} else if (response.size != 0) {
					elapsedTime = System.currentTimeMillis() - sendStartTime;
					result.mode = (int) elapsedTime;

					if (state != STATE_CONNECTED) {
						cardSession.statusCode = state;
						apduEncrypt.setReset();
						return 0x08000001;
					}
					result.size = response.size;
					cardSession.statusCode = state;

					waiting = false;
					waitHandler.removeCallbacks(waitRunnable);
					if (verboseLog) {
						LogManagerMiddWare.MiddAndTransD(logTag, "RcvStr="
								+ "  SW2 =" + response.size);
					}

					if (traceEnabled) {
					}
					apduEncrypt.setReset();
					return 0;
				}
			}
			// Timeout returns 1 with the connection left open.
			LogManagerMiddWare.MiddAndTransD(logTag, " timeOut isWaitingTimes=" + waitTimes);
			waiting = false;
			waitHandler.removeCallbacks(waitRunnable);

			cardSession.statusCode = state;
			apduEncrypt.setReset();
			return 1;
		}

	}

	/**
	 * Only the second session is marked busy, so openDevice accepts only that one.
	 */
	public int initSession(CardChannel[] cardSessions) {
		cardSessions[1].commandCode = 0x0100;
		cardSessions[1].busy = true;
		return 0;
	}

	/**
	 * Clears the session key and drops the connector. Setting waitTimes to 1000, above every limit
	 * used, ends any spin in progress.
	 */
	public void release() {
		SessionStore.writeValue(context, "SESSIONKEY", "");
		if (connector != null) {
			connector.stop();
			connector = null;
		}
		if (waitThread != null) {
			waitThread = null;
		}
		if (messageThread != null) {
			messageThread = null;
		}
		waitTimes = 1000;
		if (waitRunnable != null) {
			waitHandler.removeCallbacks(waitRunnable);
		}
	}

	/**
	 * removeBond is called by reflection. A missing method gives false, and an exception during
	 * the call leaves false as the result.
	 */
	public boolean cancelPair(String macAddr) {
		Boolean returnValue = false;
		LogManagerMiddWare.MiddAndTransD(logTag, "TSP_cancelPair macAddr =" + macAddr);

		device = bluetoothAdapter.getRemoteDevice(macAddr);
		Method removeBondMethod = null;
		try {
			removeBondMethod = device.getClass().getMethod("removeBond");
		} catch (NoSuchMethodException e2) {
			e2.printStackTrace();
			return false;
		}
		try {
			returnValue = (Boolean) removeBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Pushes waitTimes past every limit, so a waiting openDevice or sendApdu exits on its next
	 * check.
	 */
	public void cancelWait() {
		waitTimes = 1000;
		waitHandler.removeCallbacks(waitRunnable);
	}

	/**
	 * An already bonded device returns true without calling createBond.
	 */
	public boolean createBond(String strAddr) {
		Boolean returnValue = false;
		device = bluetoothAdapter.getRemoteDevice(strAddr);
		if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
			return true;
		}

		Method createBondMethod = null;
		try {
			createBondMethod = device.getClass().getMethod("createBond");
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			returnValue = (Boolean) createBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Like release but keeps the connector object, so openDevice can reconnect. Message 400
	 * follows it when a disconnect frame arrives.
	 */
	public void resetSession() {
		SessionStore.writeValue(context, "SESSIONKEY", "");
		if (connector != null) {
			connector.stop();
		}
		waitTimes = 1000;
		if (waitRunnable != null) {
			waitHandler.removeCallbacks(waitRunnable);
		}
	}

	// ticks waitTimes every 100 ms while a wait is in progress
	private Runnable waitRunnable = new Runnable() {
		// Runs until waiting is cleared or the sleep is interrupted. While waitFlag is false,
		// ticks are counted only when the device is bonded or unbonded, so time spent bonding does
		// not use up a timeout.
		public void run() {
				while (waiting) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						waiting = false;
						e.printStackTrace();
					}
					LogManagerMiddWare.MiddAndTransD(logTag, " isWaitingTimes=" +waitTimes);
					LogManagerMiddWare.MiddAndTransD(logTag, " device.getBondState()=" +device.getBondState());
					if ((device.getBondState() == BluetoothDevice.BOND_BONDED
							|| device.getBondState() == BluetoothDevice.BOND_NONE) && !waitFlag) {
						waitTimes++;
						LogManagerMiddWare.MiddAndTransD(logTag, " getBondState isWaitingTimes++++");
					} else if (waitFlag) {
						waitTimes++;
						LogManagerMiddWare.MiddAndTransD(logTag, " isWaitingFlag  isWaitingTimes++++");
					} else {
						LogManagerMiddWare.MiddAndTransD(logTag, " else isWaitingTimes++++");
					}
				}
		}
	};

}
