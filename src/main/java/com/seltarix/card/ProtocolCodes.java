/*
 * Declares byte constants: PROTO_3 to PROTO_8 are 0 to 5, and PROTO_1 and PROTO_2 are 6 and 7.
 */
package com.seltarix.card;

public interface ProtocolCodes {
    byte PROTO_1 = 0x06;
    byte PROTO_2 = 0x07;
    byte PROTO_3 = 0x00;
    byte PROTO_4 = 0x01;
    byte PROTO_5 = 0x02;
    byte PROTO_6 = 0x03;
    byte PROTO_7 = 0x04;
    byte PROTO_8 = 0x05;
}
