package com.melnorix.util;

/**
 * 算法标识
 */
public class AlgrithmID {
    // 对称算法标识及模式标识
    public static int SGD_SM1_ECB = 0x00000101; // SM1 算法 ECB加密模式
    /**
     * Each mode ID is the algorithm base ORed with a mode bit. For example, SGD_SM1 0x100 | 0x02
     * gives 0x102 for CBC, and SM4 uses base 0x400 the same way.
     */
    public static int SGD_SM1_CBC = 0x00000102; // SM1 算法 CBC加密模式
    public static int SGD_SM1_CFB = 0x00000104; // SM1 算法 CFB加密模式
    public static int SGD_SM1_OFB = 0x00000108; // SM1 算法 OFB加密模式
    public static int SGD_SM4_ECB = 0x00000401; // SM4 算法 ECB加密模式
    public static int SGD_SM4_CBC = 0x00000402; // SM4 算法 CBC加密模式
    public static int SGD_SM4_CFB = 0x00000404; // SM4 算法 CFB加密模式
    public static int SGD_SM4_OFB = 0x00000408; // SM4 算法 OFB加密模式

    // 杂凑算法标识
    public static int SGD_SM3 = 0x00000001; // SM3 杂凑算法
    // 非对称算法标识
    public static int SGD_SM2 = 0x00020100; // SM2 签名算法
    public static int SGD_SM2_1 = 0x00020200; // SM2 密钥交换协议
    public static int SGD_SM2_2 = 0x00020400; // SM2 公钥加密算法
    public static int SGD_SM2_3 = 0x00020800; // SM2 非对称算法运算
    public static int SGD_SM1 = 0x00000100;
    public static int SGD_SM4 = 0x00000400;
    public static int SGD_SM9 = 0x00020803; // SM9签名算法
    public static int SGD_SM7 = 0x00020808; // SM7 算法
    /**
     * SM7 modes count up from SGD_SM7 (0x20808 plus 1 to 4) instead of using single bits, so
     * masking cannot separate them.
     */
    public static int SGD_SM7_ECB = 0x00020809; // SM7 算法 ECB加密模式
    public static int SGD_SM7_CBC = 0x0002080A; // SM7 算法 CBC加密模式
    public static int SGD_SM7_CFB = 0x0002080B; // SM7 算法 CFB加密模式
    public static int SGD_SM7_OFB = 0x0002080C; // SM7 算法 OFB加密模式
    // 密钥

    public static int SGD_MAIN_KEY = 0x0000101; // 平台根主密钥
    public static int SGD_DEVICE_KEYS = 0x0000102; // 加密机设备密钥
    public static int SGD_USER_KEYS = 0x0000103; // 用户密钥
    public static int SGD_KEK = 0x0000104; // 密钥加密密钥
    public static int SGD_SESSION_KEY = 0x0000105; // 会话密钥
    public static int SGD_PRIVATE_PASSWD = 0x0000106; // 私有密钥的密码（针对加密机）
    public static int SGD_COMPARTITION_KEY = 0x0000107; // 密钥分割因子（针对加密机）
}
