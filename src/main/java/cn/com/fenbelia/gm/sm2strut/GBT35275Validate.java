package cn.com.fenbelia.gm.sm2strut;

import java.security.GeneralSecurityException;

/**
 * GB/T 35275 签名数据验证，验签交由 ofdrw-gm 完成，结果转为本项目的 VerifyInfo
 */
public class GBT35275Validate {

    /**
     * 验证 GB/T 35275 签名值
     *
     * @param signAlgName 签名算法名称
     * @param sourceData  原文
     * @param signedValue 签名值（ContentInfo 结构的 SignedData）
     * @return 验证结果
     * @throws GeneralSecurityException 验签错误
     */
    public static VerifyInfo validate(String signAlgName, byte[] sourceData, byte[] signedValue) throws GeneralSecurityException {
        org.ofdrw.gm.sm2strut.VerifyInfo verifyInfo = org.ofdrw.gm.sm2strut.GBT35275Validate.validate(signAlgName, sourceData, signedValue);
        return new VerifyInfo(verifyInfo.result, verifyInfo.hit);
    }
}
