/*
 * Process-wide configuration held in static fields: boolean feature flags, two byte modes,
 * identifier strings and fixed key and file names. Fields declared final are compile-time
 * constants. The rest are mutable and shared by every class that reads them. Each applyProfile
 * method sets a group of the mutable flags, mostly to true and a few explicitly to false, and none
 * restores defaults. Calling two profiles therefore leaves the union of their settings, with the
 * later call deciding any flag both touch. A profile has to be applied before the flags are read,
 * and only one should be applied per run if the defaults matter.
 */
package com.seltarix.crypto;

public class AppConfig {

    /**
     * Final flags such as this one are inlined into reading classes at compile time, so changing
     * one needs those classes rebuilt, and no profile can alter it.
     */
    public static final boolean FLAG_B = true;
    public static boolean FLAG_AA2 = false;
    /**
     * BluetoothTspChannel frames APDUs as 55 AA POS frames, acknowledged by the phone, when true.
     */
    public static boolean POS_MODE = false;
    /**
     * Mutable identifier strings; BANK_FUJIAN, BANK_FUJIAN2 and BANK_FUJIAN3 all hold the same
     * value, so a comparison by value cannot tell them apart.
     */
    public static String BANK_GYCCB = "GYCCB_BT";
    public static String BANK_ABC = "ABC_BT";
    public static String BANK_FUJIAN = "FUJIANRC";
    public static String BANK_SHBANK = "SHBANK";
    public static String BANK_ZJRCC = "ZJRCC";
    public static String BANK_GZRCB = "GZRCB";
    public static String BANK_YNRCC = "YNRCC";
    public static String BANK_FUJIAN2 = "FUJIANRC";
    public static String BANK_CQRCB = "CQRCB";
    public static String BANK_FUJIAN3 = "FUJIANRC";
    public static String BANK_GDRCC = "GDRCC";
    public static String BANK_CMBC = "CMBC_SKF";
    public static String BANK_NXY22 = "NXY_22";
    public static String BANK_NXY79 = "NXY_79";
    public static final boolean FLAG_C = false;
    public static boolean FLAG_D = false;
    public static final boolean FLAG_E = false;
    public static boolean FLAG_EE = false;
    public static boolean FLAG_F = false;
    public static final boolean FLAG_G = false;
    public static boolean FLAG_GG = false;
    public static boolean FLAG_H = false;
    public static boolean FLAG_I = false;
    public static final boolean FLAG_II = false;
    public static boolean FLAG_J = false;
    public static final boolean FLAG_K = false;
    public static boolean FLAG_KK = false;
    public static final boolean FLAG_L = false;
    public static boolean FLAG_LL = false;
    public static boolean FLAG_M = false;
    public static final boolean FLAG_N = false;
    public static boolean FLAG_N2 = false;
    public static boolean FLAG_O = false;
    public static boolean FLAG_P = false;
    public static final boolean FLAG_PP = false;
    public static boolean FLAG_Q = false;
    public static boolean FLAG_R = false;
    public static final boolean FLAG_RR = false;
    public static boolean FLAG_S = false;
    public static final boolean FLAG_T = false;
    public static boolean FLAG_TT = false;
    public static boolean FLAG_U = false;
    public static boolean FLAG_V2 = false;
    public static final boolean FLAG_V = true;
    public static final boolean FLAG_X = false;
    /**
     * Two mutable byte values, 0 and 1 by default; no profile in this class changes them.
     */
    public static byte MODE_W = 0;
    public static byte MODE_X = 1;
    public static boolean FLAG_Y = false;
    public static final boolean FLAG_Z = true;
    public static boolean FLAG_Z2 = false;
    public static boolean FLAG_AA = false;
    public static boolean FLAG_AB = false;
    public static boolean FLAG_AC = true;
    public static boolean FLAG_AD = false;
    public static boolean FLAG_AE = false;
    public static boolean FLAG_AG = false;
    public static boolean FLAG_AH = false;
    public static boolean FLAG_AI = false;
    public static boolean FLAG_AJ = true;
    public static boolean FLAG_AK = false;
    public static boolean FLAG_AL = false;
    public static boolean FLAG_AM = false;
    public static boolean FLAG_AN = false;
    public static boolean FLAG_AO = false;
    public static boolean FLAG_AP = false;
    public static boolean FLAG_AQ = false;
    public static boolean FLAG_AR = false;
    public static boolean FLAG_AS = false;
    public static boolean FLAG_AT = false;
    public static boolean FLAG_AU = false;
    public static boolean FLAG_AV = false;
    public static boolean FLAG_AW = true;
    public static final boolean FLAG_AX = false;
    public static final boolean FLAG_AY = false;
    public static final boolean FLAG_AZ = false;
    /**
     * Empty by default; only applyProfileN assigns them.
     */
    public static String CONFIG_STR_A = "";
    public static String CONFIG_STR_B = "";
    /**
     * Fixed names, file names and key strings; being final, none of them changes with a profile.
     */
    public static final String DEFAULT_MAIN_KEY_HEX = "YOUR_MAIN_KEY_HEX";
    public static final String SESSION_KEY_NAME = "SessionKey";
    public static final String STR_PIN_NAME = "StrPin";
    public static final String STR_PIN_INFO_FILE = "StrPin_Infos";
    public static final String SESSION_KEY_INFO_FILE = "Sessionkey_Infos";
    public static final String DEFAULT_PIN_KEY = "1234567812345678";
    public static final boolean FLAG_LOW = false;
    public static final boolean FLAG_AF2 = true;

    /**
     * Sets five flags to true and leaves every other field untouched, so flags set by an earlier
     * profile stay on.
     */
    public static void applyProfileA() {
        FLAG_AK = true;
        FLAG_N2 = true;
        FLAG_AD = true;
        FLAG_AN = true;
        FLAG_AT = true;
    }

    public static void applyProfileB() {
        FLAG_S = true;
        FLAG_AB = true;
        FLAG_N2 = true;
        FLAG_O = true;
        FLAG_M = true;
        FLAG_AE = true;
        FLAG_AG = true;
        FLAG_AK = true;
        FLAG_AN = true;
        FLAG_AA2 = true;
    }

    public static void applyProfileC() {
        FLAG_N2 = true;
        FLAG_AK = true;
        FLAG_AE = true;
    }

    public static void applyProfileD() {
        FLAG_N2 = true;
        FLAG_AL = true;
        FLAG_AE = true;
    }

    public static void applyProfileE() {
        FLAG_J = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AO = true;
        FLAG_AP = true;
        FLAG_AQ = true;
        FLAG_AR = true;
        FLAG_AS = true;
        FLAG_AU = true;
        FLAG_AI = true;
    }

    public static void applyProfileF() {
        FLAG_J = true;
        // FLAG_AO is assigned false explicitly, which undoes a true left by an earlier call to
        // applyProfileE, applyProfileJ or applyProfileM.
        FLAG_AO = false;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AQ = true;
        FLAG_AS = true;
        FLAG_AI = true;
    }

    public static void applyProfileG() {
        FLAG_J = true;
        FLAG_AO = false;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AQ = true;
        FLAG_AS = true;
        FLAG_F = true;
        // FLAG_AJ starts true, and this profile is the only one that clears it.
        FLAG_AJ = false;
    }

    public static void applyProfileH() {
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AK = true;
        FLAG_AP = true;
        FLAG_AS = true;
        FLAG_EE = true;
        FLAG_F = true;
        FLAG_GG = true;
        // applyProfileH is the only profile that sets FLAG_EE, FLAG_GG and FLAG_Z2.
        FLAG_Z2 = true;
    }

    public static void applyProfileI() {
        FLAG_J = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AK = true;
        FLAG_AU = true;
    }

    public static void applyProfileJ() {
        FLAG_J = true;
        FLAG_AR = true;
        FLAG_AO = true;
        FLAG_N2 = true;
        FLAG_AE = true;
    }

    public static void applyProfileK() {
        FLAG_AO = false;
        // FLAG_Q is set only by applyProfileK and applyProfileL.
        FLAG_Q = true;
        FLAG_J = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AK = true;
    }

    public static void applyProfileL() {
        FLAG_AO = false;
        FLAG_Q = true;
        FLAG_KK = true;
        FLAG_AE = true;
        FLAG_AK = true;
        // FLAG_N2 is cleared here, while most other profiles set it; applyProfileN clears it too.
        FLAG_N2 = false;
        FLAG_AN = true;
    }

    public static void applyProfileM() {
        FLAG_J = true;
        FLAG_AR = true;
        FLAG_AO = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AS = true;
        FLAG_AK = true;
    }

    public static void applyProfileN() {
        FLAG_LL = true;
        FLAG_TT = true;
        FLAG_AE = true;
        FLAG_AK = true;
        FLAG_N2 = false;
        // The only assignments of CONFIG_STR_A and CONFIG_STR_B in this class.
        CONFIG_STR_A = "C0B6D1C04B657941707001";
        CONFIG_STR_B = "434D4243426C654361726401";
    }

    public static void applyProfileO() {
        FLAG_J = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AO = false;
        FLAG_AP = true;
        FLAG_AS = true;
        FLAG_AI = true;
        FLAG_AV = true;
        FLAG_U = true;
        FLAG_V2 = true;
        // FLAG_AW starts true; applyProfileO clears it and applyProfileP sets it back, so the
        // later of the two decides its value.
        FLAG_AW = false;
    }

    public static void applyProfileP() {
        FLAG_J = true;
        FLAG_N2 = true;
        FLAG_AE = true;
        FLAG_AO = false;
        FLAG_AP = true;
        FLAG_AS = true;
        FLAG_AI = true;
        FLAG_AW = true;
    }
}
