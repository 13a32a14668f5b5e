/*
 * Drives a USB smart card reader of the CCID class through Android's USB host API. The constructor
 * registers a receiver for the permission reply and starts a sender thread. detectDevice picks the
 * device; requestAndTransmit then either asks for permission or, when permission is already held,
 * claims the CCID interface and sends a power-on command. exchangeApdu posts the command to the
 * sender thread, which performs the bulk write, while the calling thread queues a read on the
 * bulk-in endpoint and waits; parseResponse splits the reply into data and status word. release
 * unregisters the receiver and closes the connection.
 */
package com.seltarix.bluetooth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

public class UsbCcidReader implements
    ReturnCodes,SizeFlags

{

    /**
     * Frame 0 of a trace made in the static initializer belongs to this class, so logTag becomes
     * this class's full name in angle brackets.
     */
    private static String callerClassName = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<"+callerClassName+">";

    public  int mode;

    /**
     * Shared by the pending intent and the receiver's filter; the receiver acts only on broadcasts
     * carrying this action.
     */
    private static final String USB_PERMISSION_ACTION = "com.android.example.USB_PERMISSION";

    private final int fixedTag = 0x14D6;

    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint interruptEndpoint;

    public int state = 0;

    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDeviceConnection usbConnection;
    private UsbInterface ccidInterface;
    private Activity activity;
    private Intent intent;

    String label = "";

    /**
     * The single thread that runs sendTask, so the bulk write and the wait for the reply in
     * exchangeApdu happen on different threads.
     */
    private HandlerThread senderThread = null;
    private Handler senderHandler = null;

    /**
     * Hex text of the next APDU, read by sendTask when it runs; null selects the power-on command.
     */
    public String apduHex= "";
    Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            byte[] result = buildCcidCommand(apduHex);
            String temp = HexUtil.bytesToHex(result);
            Log.d(logTag,"Apdu to send is   "+temp);
            // Blocks for up to 3000 ms; sent is the number of bytes written, or negative on
            // failure.
            int sent = usbConnection.bulkTransfer(outEndpoint, result, result.length, 3000);
            Log.d(logTag, "out:" + sent);
        }
    };


    /**
     * handle must be an Activity, since it is cast and then used for the system service and the
     * receiver. The receiver stays registered until release.
     */
    public UsbCcidReader(Context handle) {
        activity = (Activity) handle;
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(USB_PERMISSION_ACTION), 0);
        activity.registerReceiver(permissionReceiver, new IntentFilter(USB_PERMISSION_ACTION));
        senderThread = new HandlerThread("tspsender");
        senderThread.start();
        senderHandler = new Handler(senderThread.getLooper());
    }

    /**
     * Runs on the main thread, because registerReceiver was given no handler, so the blocking
     * exchange below holds that thread until a reply arrives or ten waits pass.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(logTag,"action ="+action);
            if (USB_PERMISSION_ACTION.equals(action)) {
                synchronized (this) {
                    // The device from the intent replaces any device chosen by detectDevice.
                    usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbDevice != null){
                            Log.d(logTag, "Recevie intent,start thread3");
                            DataBuffer ret = new DataBuffer();
                            setupInterface();
                            // A null APDU sends the power-on command; its answer is logged, not
                            // parsed.
                            exchangeApdu( null, null,ret, 1 );
                        }
                    }
                    else {
                        Log.d(logTag, "deniedpermission denied for device " + usbDevice);
                    }
                }
            }
        }
    };

    /**
     * Takes the last interface of class 11, records its bulk-out, bulk-in and interrupt-in
     * endpoints, then opens the device and claims the interface. When openDevice fails,
     * usbConnection stays null and exchangeApdu returns 1; a failed claim is only logged.
     */
    private void setupInterface(){
        int count = usbDevice.getInterfaceCount();
        Log.d(logTag, "Interface count "+ Integer.toString(count));
        boolean result = false;
        for (int k=0;k<usbDevice.getInterfaceCount();k++) {
            UsbInterface usbInterface = usbDevice.getInterface(k);
            Log.d(logTag, "usbInterface is " + usbInterface.getClass().toString());
            Log.d(logTag, "Id is " + Integer.toString(usbInterface.getId()));
            Log.d(logTag, "Interface class is "+Integer.toString(usbInterface.getInterfaceClass()) );
            Log.d(logTag, "Interface sub class is "+Integer.toString(usbInterface.getInterfaceSubclass()) );
            Log.d(logTag, Integer.toString(usbInterface.getInterfaceProtocol()) );


            // interface class 11 is the USB smart card (CCID) class
            if (usbInterface.getInterfaceClass() == 11) {
                Log.d(logTag, "Find My ZK CCID device ");
                ccidInterface = usbInterface;
                result = true;
            }
            else{
                Log.d(logTag, "My ZK CCID device not found ");
            }
        }
        if(!result) {
            Log.d(logTag, "Not find my device ");
        }
        else{
            // If several endpoints share a type and direction, the last one listed is kept.
            for (int k=0;k<ccidInterface.getEndpointCount();k++) {
                Log.d(logTag, "k = "+Integer.toString(k));
                UsbEndpoint usbEndpoint = ccidInterface.getEndpoint(k);
                Log.d(logTag, "Type "+Integer.toString(usbEndpoint.getType()));
                Log.d(logTag, "direction "+Integer.toString(usbEndpoint.getDirection()));
                Log.d(logTag, "Attribute "+Integer.toString(usbEndpoint.getAttributes()));
                Log.d(logTag, "Address  "+Integer.toString(usbEndpoint.getAddress()));
                Log.d(logTag, "Interval  "+Integer.toString(usbEndpoint.getInterval()));
                Log.d(logTag, "Max  "+Integer.toString(usbEndpoint.getMaxPacketSize()));
                Log.d(logTag, "Class  "+usbEndpoint.getClass().toString());

                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        Log.d(logTag, "outEndpoint ready");
                        outEndpoint = usbEndpoint;
                    }
                }
                else if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        Log.d(logTag, "inEndpoint ready");
                        inEndpoint = usbEndpoint;
                    }
                    else if(usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
                        Log.d(logTag, "intEndPoint ready");
                        interruptEndpoint = usbEndpoint;
                    }
                }
            }

            usbConnection = usbManager.openDevice(usbDevice);
            if(usbConnection == null){
                Log.e(logTag, "usbManager openDevice fail");
                return;
            }
            Log.d(logTag, "usbDevice"+usbDevice.toString());

            // force set to true lets Android detach a kernel driver bound to the interface.
            if(true == usbConnection.claimInterface(ccidInterface, true)) {
                Log.d(logTag, "claimInterface ok");
            }
            else{
                Log.e(logTag, "claimInterface fail");
            }
            Log.d(logTag, "usbInterface"+ccidInterface.toString());
        }
    }

    /**
     * Returns the negative code below when session.busy is false, without touching the device.
     * Otherwise it returns 0, whether the power-on ran now or waits for the permission reply.
     * usbDevice must already be set, normally by detectDevice.
     */
    public int requestAndTransmit(CardChannel session) {

        int returnCode = 0;

        if (session.busy == false) {
            returnCode = -2147479550;
        } else {
            session.dataLength = 0x01;
            session.fileId = 0x01;
            session.state = 2;

            DataBuffer ret = new DataBuffer();
            if(usbManager.hasPermission(usbDevice)){
                setupInterface();
                exchangeApdu(session, null,ret, 1 );
            }
            else {
                // The answer arrives later through permissionReceiver, which then does the same
                // setup and power-on.
                usbManager.requestPermission(usbDevice, permissionIntent);
            }
            returnCode = 0;
        }

        return returnCode;
    }

    /**
     * Wraps the five zero bytes of "0000000000" in an XfrBlock command and returns exchangeApdu's
     * code.
     */
    public int transmit(CardChannel session,DataBuffer localResult) {
        return exchangeApdu(session, "0000000000",localResult, 1 );

    }

    /**
     * Returns 0 when a reply arrived, and 1 without a connection or after 10 waits without one.
     * The reply is parsed into ret only for a non-null APDU, so a power-on answer is logged but
     * not stored.
     */
    public int exchangeApdu(CardChannel session, String apdu,DataBuffer ret, int doparse) {

        // The device could not be opened, so no reply can come.
        if (usbConnection == null) {
            return 1;
        }

        // a null APDU makes the send task issue an ICC power-on command
        this.apduHex = apdu;

        byte[] rawData;
        int inMax = 300;
        Log.d(logTag, "inMax is "+Integer.toString(inMax));
        ByteBuffer realAnswer = ByteBuffer.allocate(inMax);
        UsbRequest usbRequest = new UsbRequest();
        int count = 0;

        // The write runs on the sender thread while this thread sets up and queues the read below.
        senderHandler.post(sendTask);

        String temp = "";
        if (!usbRequest.initialize(usbConnection, inEndpoint)) {
            Log.e(logTag,"initialize usbRequest inEndpoint initialize fail");
        }else {
            Log.d(logTag,"initialize usbRequest inEndpoint initialize OK");
        }

        int returnVal = 0;

        while (count < 10) {
            if (!usbRequest.queue(realAnswer, inMax)) {
                Log.e(logTag,"usbRequest queue fail");
            }else{
                Log.d(logTag,"usbRequest queue OK");
            }

            // requestWait returns whichever request finishes on this connection, so one belonging
            // to another reader, such as the interrupt listener, counts as a failed attempt here.
            // Where the platform bounds the wait (API 26), a silent reader also costs an attempt,
            // each as long as the sender's 3000 ms bulk write.
            UsbRequest answered = null;
            try {
                answered = Build.VERSION.SDK_INT >= 26 ? usbConnection.requestWait(3000)
                        : usbConnection.requestWait();
            } catch (TimeoutException e) {
                Log.e(logTag, "usbRequest wait timed out");
            }
            if (answered == usbRequest) {

                Log.d(logTag, "connection.requestWait() == usbRequest");

                // rawData is the whole 300-byte backing array, not only the bytes received, so
                // parseResponse depends on the length field in the header.
                rawData = realAnswer.array();

                temp = HexUtil.bytesToHex(rawData);
                Log.d(logTag, "raw response  " + temp);
                if(apdu != null){
                    parseResponse(rawData,ret);
                }
                break;
            }
            ++count;
            Log.d(logTag, "count  " + count);
        }

        // 1 when no response arrived within 10 attempts
        if(count>=10){
            returnVal = 1;
        }
        else {
            // removeCallbacks drops the send if it has not started yet.
            senderHandler.removeCallbacks(sendTask);
        }

        return returnVal;
    }


    /**
     * Returns an empty string and stores the results in ret: ret.offset gets the data length and
     * ret.capacity gets the status word.
     */
    public String parseResponse(byte[] in, DataBuffer ret){
        // CCID reply: little-endian body length at offset 1, body at offset 10, last two body bytes are the status word
        int offsetOfBodyLength = 1;
        int offsetOfBody = 10;
        byte[] bodyLen = new byte[4];
        for(int i=0;i<4;i++){
            // Bytes are reversed into bodyLen so the hex text reads most significant first.
            // Example: bytes 05 00 00 00 at offsets 1..4 give "00000005", a 5-byte body with 3
            // data bytes, and the status word at in[13] and in[14].
            bodyLen[3-i] = in[i+offsetOfBodyLength];
            System.out.println(bodyLen[3-i]);
        }

        long bodyLength = Long.parseLong(HexUtil.bytesToHex(bodyLen), 16) - 2;
        // Caps the data so the status word stays inside in: with the 300-byte buffer the cap is
        // 288, and a body shorter than 2 bytes gives 0 data bytes.
        int maxLength = Math.min(290, in.length - offsetOfBody - 2);
        if(bodyLength > maxLength){
            bodyLength = maxLength;
        }
        if(bodyLength < 0){
            bodyLength = 0;
        }
        ret.offset = (int) bodyLength;
        Log.d(logTag, "ret.retDataLen is  " + ret.offset);
        System.arraycopy(in, offsetOfBody, ret.buffer, 0, ret.offset);
        byte[] sw = new byte[2];
        for(int i=0;i<2;i++){
            sw[i] = in[ret.offset +offsetOfBody+i];
        }
        ret.capacity = HexUtil.statusWord(sw,2);
        Log.d(logTag, "ret.SW = " + ret.capacity);
        return "";
    }


    /**
     * Starts a thread that waits on the interrupt-in endpoint for up to ten completions and logs
     * the start of the first one received; the data is not stored. It needs setupInterface to have
     * run, and it shares usbConnection with exchangeApdu, so each requestWait may return the
     * other's request.
     */
    public void startInterruptListener(){
        Thread mthread = new Thread() {
            public void run() {
                byte[] rawData;
                int inMax = 300;
                Log.d(logTag, "inMax is "+Integer.toString(inMax));
                ByteBuffer realAnswer = ByteBuffer.allocate(inMax);
                UsbRequest usbRequest = new UsbRequest();
                DataBuffer ret = new DataBuffer();
                String temp = "";

                if (!usbRequest.initialize(usbConnection, interruptEndpoint)) {
                    Log.d("initialize ", "receive_data( ) usbRequest intEndPoint initialize fail");
                }else {
                    Log.d("initialize ", "receive_data( ) usbRequest intEndPoint initialize OK");
                }

                int count = 0;

                while (count < 10) {
                    if (!usbRequest.queue(realAnswer, inMax)) {
                        Log.d("queue ", "receive_data( ) usbRequest queue fail");
                    }else{
                        Log.d("queue ", "receive_data( )usbRequest queue OK");
                    }

                    if (usbConnection.requestWait() == usbRequest) {
                        Log.d("jdoe ", "receive_data( ) connection.requestWait() == usbRequest");

                        rawData = realAnswer.array();
                        temp = HexUtil.bytesToHex(rawData);
                        // 50 hex characters cover the first 25 of the 300 bytes.
                        temp = temp.substring(0,50);
                        Log.d(logTag, "rawreceive_data( )  response  " + temp);
                        break;
                    }
                    count ++;
                    Log.d(logTag, "receive_data( ) count  " + count);
                }
            }
        };

        mthread.start();
    }

    /**
     * Builds a CCID bulk-out message: a 10-byte header followed by the APDU bytes. Null gives a
     * bare header of type 0x62 (power on). Otherwise the type is 0x6F (XfrBlock), with the payload
     * length little-endian in bytes 1 to 4 and the slot, sequence and parameter bytes left at 0.
     * Example: "00A40400" gives 14 bytes with result[1] equal to 4.
     */
    public byte[]  buildCcidCommand(String cmdDataBusiness){
        int cmdType = 1;
        if(cmdDataBusiness == null){
            cmdType = 0;
        }
        byte[] result = null;
        if(cmdType == 0){
            result = new byte[10];
        }
        else {
            result = new byte[cmdDataBusiness.length() / 2 + 10];
        }

        Log.d(logTag, "Apdu data is "+cmdDataBusiness);

        switch(cmdType){
            case 0:{
                Log.d(logTag,"Command type is icc Power On");
                result[0] = (byte)0x62;
                result[1] = 0x00;
                result[2] = 0x00;
                result[3] = 0x00;
                result[4] = 0x00;
                result[5] = 0x00;
                result[6] = 0x00;
                result[7] = 0x00;
                result[8] = 0x00;
                result[9] = 0x00;
                break;
            }
            case 1:{
                Log.d(logTag,"Command type is PC_RDR_XfrBlock");
                byte[] contentByte = HexUtil.hexToBytes(cmdDataBusiness);
                long data = cmdDataBusiness.length()/2;
                for(int i = 0;i<contentByte.length;i++){
                    result[i+10] = contentByte[i];
                }
                result[0] = 0x6F;
                result[1] = (byte)data;
                result[2] = (byte)(data>>8);
                result[3] = (byte)(data>>16);
                result[4] = (byte)(data>>24);
                result[5] = 0x00;
                result[6] = 0x00;
                result[7] = 0x00;
                result[8] = 0x00;
                result[9] = 0x00;
                break;
            }
        }
        return result;
    }



    /**
     * Resets session.dataLength to 0 and always returns 0.
     */
    public int clearStatus(CardChannel session)
    {
        int returnCode = 0;
        session.dataLength = 0;
        return returnCode;
    }


    /**
     * Returns false only when no USB device is attached. Otherwise it keeps the last device the
     * map's iterator yields, in an order HashMap does not define, and returns true even after a
     * caught exception.
     */
    public boolean detectDevice()
    {
        try {
            HashMap<String, UsbDevice> map = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator;
            if (map.isEmpty()) {
                Log.d(logTag, "map is empty");
                return false;
            }else{
                deviceIterator = map.values().iterator();
                        while (deviceIterator.hasNext()) {

                            UsbDevice dev = deviceIterator.next();

                            Log.d(logTag, "vid: " + dev.getVendorId() + "   pid:" + dev.getProductId() + "   " + dev.getDeviceName());;
                            Log.d(logTag, "device Id  " + dev.getDeviceId());
                            Log.d(logTag, "device class  " + dev.getDeviceClass());
                            Log.d(logTag, "device Protocol  " + dev.getDeviceProtocol());
                            Log.d(logTag, "device sub class  " + dev.getDeviceSubclass());

                            usbDevice = dev;
                        }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return true;
    }

    /**
     * Unregisters the receiver, then closes the connection under its lock and clears the bulk
     * endpoints, interface and device, so a later exchangeApdu returns 1. Android throws
     * IllegalArgumentException when unregistering a receiver that is no longer registered, so this
     * runs once per instance.
     */
    public void release(){
        if (permissionReceiver != null) {
            activity.unregisterReceiver(permissionReceiver);
        }
        Log.d(logTag, "TSP_DestroyParams  before connection!=null ");
        if (usbConnection != null) {
            Log.d(logTag, "TSP_DestroyParams  connection!=null ");

            synchronized (usbConnection) {
                usbConnection.releaseInterface(ccidInterface);

                usbConnection.close();

                usbConnection = null;

                outEndpoint = null;
                inEndpoint = null;
                ccidInterface = null;
                usbDevice = null;
            }
        }
    }



}
