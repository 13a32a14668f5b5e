package com.seltarix.card;

import com.seltarix.crypto.HexUtil;
import java.util.Random;

/**
 * 会话状态：64 字节头部，其后 I~R 各 1 字节，S 为 2 字节，均以 Hex 字符串保存。
 */

public class SessionState {

    // 原始数据（未解析前）
    public byte[] rawData;

    // 解析后提取的字段
    public String headerHex;    // 头部 64 字节 → Hex

    public String statusI;        // I

    public String statusJ;        // J

    public String statusK;       // K

    public String statusL;         // L

    public String typeM;         // M

    public String statusN;         // N

    public String statusO;         // O

    public String statusP;       // P

    public String statusQ;        // Q

    public String typeR;         // R

    public String rawS;          // S

    public int state = -1;

    /**
     * These flags are only ever set to true here; neither parse nor reset clears them, so they
     * accumulate across calls.
     */
    public boolean hasCode80 = false;

    public boolean hasCode04 = false;

    public boolean hasCodeSet = false;

    public boolean hasCode15 = false;

    /**
     * Set by parse, and by the first merge into an object never validly parsed; merge uses it to
     * decide whether to reset first.
     */
    public boolean isValid = false;

    /**
     * The array reference is kept as given, and nothing is read until parse runs.
     */
    public SessionState(byte[] data) {
        this.rawData = data;
    }

    /**
     * 根据类型码设置对应标志位。
     *
     * @param typeHex 两位 hex 类型码（"80" / "04" / "15"）
     */
    private void setCodeFlag(String typeHex) {
        // The codes contain only digits, so the letter case of the hex text does not matter. A
        // null code throws here, and checkFlags catches it. "15" does not set hasCodeSet.
        switch (typeHex) {
            case "80":
                hasCode80 = true;
                hasCodeSet = true;
                break;
            case "04":
                hasCode04 = true;
                hasCodeSet = true;
                break;
            case "15":
                hasCode15 = true;
                break;
            default:
                break;
        }
    }

    /**
     * K 字段有效时按 M 设置标志，P 字段有效时按 R 设置标志。
     *
     * @return true = 成功；false = 异常
     */
    private boolean checkFlags() {
        try {
            // Both checks run, so K and P can together set two flags.
            if (isStatusKActive()) setCodeFlag(typeM);
            if (isStatusPActive()) setCodeFlag(typeR);
            // parse ignores this result.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 生成 64 字节随机数头部，并转为 Hex。
     */
    private void generateHeader() {
        final int RANDOM_SIZE = 0x40;              // 64 bytes
        Random random = new Random();
        byte[] randomBuf = new byte[RANDOM_SIZE];
        for (int i = 0; i < RANDOM_SIZE; i++) {
            // nextInt(256) gives 0 to 255, and the cast maps that onto the full byte range.
            randomBuf[i] = (byte) random.nextInt(256);
        }
        this.headerHex = HexUtil.bytesToHex(randomBuf);
    }

    /**
     * 从 src 复制字段到本对象；本对象尚未有效时先重置并沿用 src 的头部。
     *
     * @param isRedSession true = 复制 I/J/K/M；false = 复制 N/O/P/R
     * @param src          来源 SessionState
     */
    public void merge(boolean isRedSession, SessionState src) {
        // reset makes a random header and is then overwritten by src's. The object is then
        // valid, so a later merge keeps the fields that this one copies.
        if (!isValid) {
            reset();
            this.headerHex = src.headerHex;
            isValid = true;
        }

        // L, Q and S are never copied, so they keep their current values, which are "00" after a
        // reset.
        if (isRedSession) {
            this.statusK = src.statusK;
            this.statusJ = src.statusJ;
            this.statusI = src.statusI;
            this.typeM = src.typeM;
        } else {
            this.statusP = src.statusP;
            this.statusO = src.statusO;
            this.statusN = src.statusN;
            this.typeR = src.typeR;
        }
    }

    /**
     * 将类型名映射为类型码，写入 M 或 R 字段。
     * <pre>
     *   "1024" → 80
     *   "2048" → 04
     *   "SM2"  → 15
     *   其他   → ""
     * </pre>
     *
     * @param isMField true = 写入 M 字段；false = 写入 R 字段
     * @param typeStr  类型名（"1024" / "2048" / "SM2"）
     */
    public void setTypeCode(boolean isMField, String typeStr) {
        String hex = "";
        // A null typeStr throws NullPointerException from this string switch. An unknown name
        // leaves the field empty, which shortens toString below 152 characters.
        switch (typeStr) {
            case "1024": hex = "80"; break;
            case "2048": hex = "04"; break;
            case "SM2":  hex = "15"; break;
        }
        if (isMField) this.typeM = hex;
        else typeR = hex;

    }

    /**
     * 解析原始数据
     */
    public boolean parse() {
        try {
            // 原始数据转 Hex
            String fullHex = HexUtil.bytesToHex(rawData);
            // 按字段长度拆分
            this.headerHex  = fullHex.substring(0,   128);  // 64 字节 → 128 Hex 字符
            this.statusI      = fullHex.substring(128, 130);    // I = 1 字节
            this.statusJ      = fullHex.substring(130, 132);    // J = 1 字节
            this.statusK     = fullHex.substring(132, 134);    // K = 1 字节
            this.statusL      = fullHex.substring(134, 136);    // L = 1 字节
            this.typeM      = fullHex.substring(136, 138);    // M = 1 字节
            this.statusN      = fullHex.substring(138, 140);    // N = 1 字节
            this.statusO      = fullHex.substring(140, 142);    // O = 1 字节
            this.statusP      = fullHex.substring(142, 144);    // P = 1 字节
            this.statusQ      = fullHex.substring(144, 146);    // Q = 1 字节
            this.typeR      = fullHex.substring(146, 148);    // R = 1 字节
            this.rawS      = fullHex.substring(148, 152);    // S = 2 字节 → 4 个 Hex 字符

            // The true result means the layout was split, not that the data is valid; callers must
            // read isValid.
            isValid = checkValid();
            if (isValid) checkFlags();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * K 或 P 字段有效时返回 true。
     */
    public boolean checkValid() {
        try {
            // Valid means K or P is active. After fillFF both are "ff", so this returns false.
            return isStatusKActive() || isStatusPActive();
        } catch (Exception e) {
            return false;
        }
    }


    // K 既不是 "00" 也不是 "ff" 时视为有效
    public boolean isStatusKActive() {
        try {
            // "00" has no letters, so a case-sensitive compare is enough. A null or empty K counts
            // as active.
            return !"00".equals(statusK) && !"ff".equalsIgnoreCase(statusK);
        } catch (Exception e) {
            return false;
        }
    }

    // P 既不是 "00" 也不是 "ff" 时视为有效
    public boolean isStatusPActive() {
        try {
            return !"00".equals(statusP) && !"ff".equalsIgnoreCase(statusP);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 重新生成随机头部，并将其余字段重置为 "00"。
     *
     * @return true 表示重置成功
     */
    public boolean reset() {
        try {
            // Flags and isValid are left unchanged; only the field text is reset.
            generateHeader();
            this.statusI      = "00";     // I
            this.statusJ      = "00";     // J
            this.statusK     = "00";     // K
            this.statusL      = "00";     // L
            this.typeM      = "00";     // M
            this.statusN      = "00";     // N
            this.statusO      = "00";     // O
            this.statusP      = "00";     // P
            this.statusQ      = "00";     // Q
            this.typeR      = "00";     // R
            this.rawS      = "0000";   // S
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将头部及所有字段填为 ff。
     */
    public void fillFF() {
        byte[] ff = new byte[64];
        for (int i = 0; i < ff.length; i++) {
            ff[i] = (byte) 0xFF;
        }
        this.headerHex = HexUtil.bytesToHex(ff);
        this.statusI      = "ff";     // I
        this.statusJ      = "ff";     // J
        this.statusK     = "ff";     // K
        this.statusL      = "ff";     // L
        this.typeM      = "ff";     // M
        this.statusN      = "ff";     // N
        this.statusO      = "ff";     // O
        this.statusP      = "ff";     // P
        this.statusQ      = "ff";     // Q
        this.typeR      = "ff";     // R
        this.rawS      = "ffff";
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // The order must match parse so the string splits back into the same fields. A null field
        // appends "null".
        sb.append(this.headerHex)
                .append(this.statusI)
                .append(this.statusJ)
                .append(this.statusK)
                .append(this.statusL)
                .append(this.typeM)
                .append(this.statusN)
                .append(this.statusO)
                .append(this.statusP)
                .append(this.statusQ)
                .append(this.typeR)
                .append(this.rawS);
        return sb.toString();
    }
}
