/*
 * Declares only int constants, which are implicitly public static final and inlined into callers
 * at compile time, so callers must be recompiled when a value changes. Many values recur under
 * different names (0x0 is STATUS_79, 89, 105, 121, 150, 161 and 216), so a value maps back to no
 * single name, and such a pair cannot both be case labels in one switch.
 */
package com.seltarix.buffer;

public interface StatusCodes {


    /**
     * STATUS_1 to STATUS_17 rise by one from 0x12 to 0x22 (18 to 34 decimal).
     */
    int STATUS_1 = 0x12;
    int STATUS_2 = 0x13;
    int STATUS_3 = 0x14;
    int STATUS_4 = 0x15;
    int STATUS_5 = 0x16;
    int STATUS_6 = 0x17;
    int STATUS_7 = 0x18;
    int STATUS_8 = 0x19;
    int STATUS_9 = 0x1a;
    int STATUS_10 = 0x1b;
    int STATUS_11 = 0x1c;
    int STATUS_12 = 0x1d;
    int STATUS_13 = 0x1e;
    int STATUS_14 = 0x1f;
    int STATUS_15 = 0x20;
    int STATUS_16 = 0x21;
    int STATUS_17 = 0x22;
    /**
     * The run restarts here: STATUS_18 to STATUS_24 repeat the values of STATUS_11 to STATUS_17
     * (0x1c to 0x22), and the climb then continues to STATUS_78 = 0x58.
     */
    int STATUS_18 = 0x1c;
    int STATUS_19 = 0x1d;
    int STATUS_20 = 0x1e;
    int STATUS_21 = 0x1f;
    int STATUS_22 = 0x20;
    int STATUS_23 = 0x21;
    int STATUS_24 = 0x22;
    int STATUS_25 = 0x23;
    int STATUS_26 = 0x24;
    int STATUS_27 = 0x25;
    int STATUS_28 = 0x26;
    int STATUS_29 = 0x27;
    int STATUS_30 = 0x28;
    int STATUS_31 = 0x29;
    int STATUS_32 = 0x2a;
    int STATUS_33 = 0x2b;
    int STATUS_34 = 0x2c;
    int STATUS_35 = 0x2d;
    int STATUS_36 = 0x2e;
    int STATUS_37 = 0x2f;
    int STATUS_38 = 0x30;
    int STATUS_39 = 0x31;
    int STATUS_40 = 0x32;
    int STATUS_41 = 0x33;
    int STATUS_42 = 0x34;
    int STATUS_43 = 0x35;
    int STATUS_44 = 0x36;
    int STATUS_45 = 0x37;
    int STATUS_46 = 0x38;
    int STATUS_47 = 0x39;
    int STATUS_48 = 0x3a;
    int STATUS_49 = 0x3b;
    int STATUS_50 = 0x3c;
    int STATUS_51 = 0x3d;
    int STATUS_52 = 0x3e;
    int STATUS_53 = 0x3f;
    int STATUS_54 = 0x40;
    int STATUS_55 = 0x41;
    int STATUS_56 = 0x42;
    int STATUS_57 = 0x43;
    int STATUS_58 = 0x44;
    int STATUS_59 = 0x45;
    int STATUS_60 = 0x46;
    int STATUS_61 = 0x47;
    int STATUS_62 = 0x48;
    int STATUS_63 = 0x49;
    int STATUS_64 = 0x4a;
    int STATUS_65 = 0x4b;
    int STATUS_66 = 0x4c;
    int STATUS_67 = 0x4d;
    int STATUS_68 = 0x4e;
    int STATUS_69 = 0x4f;
    int STATUS_70 = 0x50;
    int STATUS_71 = 0x51;
    int STATUS_72 = 0x52;
    int STATUS_73 = 0x53;
    int STATUS_74 = 0x54;
    int STATUS_75 = 0x55;
    int STATUS_76 = 0x56;
    int STATUS_77 = 0x57;
    int STATUS_78 = 0x58;
    /**
     * STATUS_79 drops to zero inside the ascending run, and STATUS_80 picks up at 0x59, one past
     * STATUS_78.
     */
    int STATUS_79 = 0x0;
    int STATUS_80 = 0x59;
    int STATUS_81 = 0x5a;
    int STATUS_82 = 0x5b;
    int STATUS_83 = 0x5c;
    int STATUS_84 = 0x5d;
    int STATUS_85 = 0x64;
    int STATUS_86 = 0x65;
    int STATUS_87 = 0x66;
    int STATUS_88 = 0xc8;
    int STATUS_89 = 0x0;
    int STATUS_90 = 0x1;
    int STATUS_91 = 0x2;
    int STATUS_92 = 0x3;
    int STATUS_93 = 0x4;
    int STATUS_94 = 0x5;
    int STATUS_95 = 0x6;
    int STATUS_96 = 0x7;
    int STATUS_97 = 0x8;
    int STATUS_98 = 0x9;
    int STATUS_99 = 0xa;
    int STATUS_100 = 0xf;
    /**
     * Hex literals with the top bit set are negative Java ints: 0x80000000 is -2147483648 and
     * 0x8000000F is -2147483633. They compare correctly with ==, but under signed < or > they sort
     * below every non-negative code.
     */
    int STATUS_101 = 0x80000000;
    int STATUS_102 = 0x80000001;
    int STATUS_103 = 0x8000000F;
    /**
     * STATUS_104 holds the same value as CardConstants.CARD_1, 0x10000003 (268435459).
     */
    int STATUS_104 = 0x10000003;
    /**
     * STATUS_105 is zero, then STATUS_106 to STATUS_118 climb by one from 0x9 to 0x15, skipping 1
     * to 8.
     */
    int STATUS_105 = 0x0;
    int STATUS_106 = 0x9;
    int STATUS_107 = 0xa;
    int STATUS_108 = 0xb;
    int STATUS_109 = 0xc;
    int STATUS_110 = 0xd;
    int STATUS_111 = 0xe;
    int STATUS_112 = 0xf;
    int STATUS_113 = 0x10;
    int STATUS_114 = 0x11;
    int STATUS_115 = 0x12;
    int STATUS_116 = 0x13;
    int STATUS_117 = 0x14;
    int STATUS_118 = 0x15;
    int STATUS_119 = 0x100;
    int STATUS_120 = 0x101;
    int STATUS_121 = 0x0;
    int STATUS_122 = 0x1;
    int STATUS_123 = 0x2;
    int STATUS_124 = 0x3;
    int STATUS_125 = 0x4;
    int STATUS_126 = 0x5;
    int STATUS_127 = 0x1;
    int STATUS_128 = 0x2;
    int STATUS_129 = 0x3;
    int STATUS_130 = 0x4;
    int STATUS_131 = 0x4;
    int STATUS_132 = 0x3;
    int STATUS_133 = 0x14;
    int STATUS_134 = 0x15;
    int STATUS_135 = 0x28;
    int STATUS_136 = 0x29;
    int STATUS_137 = 0x2a;
    int STATUS_138 = 0x30;
    int STATUS_139 = 0x31;
    int STATUS_140 = 0x32;
    int STATUS_141 = 0x33;
    int STATUS_142 = 0x34;
    int STATUS_143 = 0x35;
    int STATUS_144 = 0x36;
    int STATUS_145 = 0x37;
    int STATUS_146 = 0x38;
    int STATUS_147 = 0x39;
    int STATUS_148 = 0x3a;
    int STATUS_149 = 0x3b;
    int STATUS_150 = 0x0;
    int STATUS_151 = 0x1;
    int STATUS_152 = 0x2;
    int STATUS_153 = 0x3;
    int STATUS_154 = 0x4;
    int STATUS_155 = 0x5;
    int STATUS_156 = 0x6;
    int STATUS_157 = 0x7;
    int STATUS_158 = 0x8;
    /**
     * STATUS_159 = 0x80001106 is one past STATUS_194, so it extends the run STATUS_190 to
     * STATUS_194 (0x80001101 to 0x80001105) declared further down.
     */
    int STATUS_159 = 0x80001106;
    int STATUS_160 = 0x80001002;
    int STATUS_161 = 0x0;
    int STATUS_162 = 0x1;
    int STATUS_163 = 0x2;
    /**
     * STATUS_164 to STATUS_167 are the single bits 1, 2, 4 and 8, while STATUS_168 = 6, STATUS_169
     * = 5 and STATUS_170 = 7 equal their ORs 2|4, 1|4 and 1|2|4.
     */
    int STATUS_164 = 0x1;
    int STATUS_165 = 0x2;
    int STATUS_166 = 0x4;
    int STATUS_167 = 0x8;
    int STATUS_168 = 0x6;
    int STATUS_169 = 0x5;
    int STATUS_170 = 0x7;
    int STATUS_171 = 0x10;
    int STATUS_172 = 0xc;
    int STATUS_173 = 0x1a;
    int STATUS_174 = 0x40;
    /**
     * STATUS_175 and STATUS_178 share 0x4c (76), the value of CardConstants.CARD_25, and
     * STATUS_177 = 0xe4 matches CARD_16.
     */
    int STATUS_175 = 0x4c;
    int STATUS_176 = 0xf;
    int STATUS_177 = 0xe4;
    int STATUS_178 = 0x4c;
    int STATUS_179 = 0x10;
    /**
     * STATUS_180 to STATUS_183 run from 0x80001201 to 0x80001204 and, like every 0x8000xxxx code
     * here, are negative ints.
     */
    int STATUS_180 = 0x80001201;
    int STATUS_181 = 0x80001202;
    int STATUS_182 = 0x80001203;
    int STATUS_183 = 0x80001204;
    /**
     * STATUS_184 to STATUS_187 descend from 0x8000000e to 0x8000000b; 0x8000000e matches
     * CardConstants.CARD_22, and STATUS_103's 0x8000000F matches CARD_23.
     */
    int STATUS_184 = 0x8000000e;
    int STATUS_185 = 0x8000000d;
    int STATUS_186 = 0x8000000c;
    int STATUS_187 = 0x8000000b;
    int STATUS_188 = 0x80000003;
    int STATUS_189 = 0x80000010;
    int STATUS_190 = 0x80001101;
    int STATUS_191 = 0x80001102;
    int STATUS_192 = 0x80001103;
    int STATUS_193 = 0x80001104;
    int STATUS_194 = 0x80001105;
    int STATUS_195 = 0x2;
    int STATUS_196 = 0x4;
    int STATUS_197 = 0x5;
    int STATUS_198 = 0x7;
    int STATUS_199 = 0x8;
    int STATUS_200 = 0x9;
    int STATUS_201 = 0xa;
    int STATUS_202 = 0xb;
    int STATUS_203 = 0xc;
    int STATUS_204 = 0xd;
    int STATUS_205 = 0xe;
    int STATUS_206 = 0xf;
    int STATUS_207 = 0x10;
    int STATUS_208 = 0x11;
    int STATUS_209 = 0x1;
    int STATUS_210 = 0x1;
    int STATUS_211 = 0x1;
    int STATUS_212 = 0x2;
    int STATUS_213 = 0x3;
    int STATUS_214 = 0x4;
    int STATUS_215 = 0x80006700;
    /**
     * STATUS_216 to STATUS_235 count from 0 to 0x13 (19) with no gaps.
     */
    int STATUS_216 = 0x0;
    int STATUS_217 = 0x1;
    int STATUS_218 = 0x2;
    int STATUS_219 = 0x3;
    int STATUS_220 = 0x4;
    int STATUS_221 = 0x5;
    int STATUS_222 = 0x6;
    int STATUS_223 = 0x7;
    int STATUS_224 = 0x8;
    int STATUS_225 = 0x9;
    int STATUS_226 = 0xa;
    int STATUS_227 = 0xb;
    int STATUS_228 = 0xc;
    int STATUS_229 = 0xd;
    int STATUS_230 = 0xe;
    int STATUS_231 = 0xf;
    int STATUS_232 = 0x10;
    int STATUS_233 = 0x11;
    int STATUS_234 = 0x12;
    int STATUS_235 = 0x13;


}
