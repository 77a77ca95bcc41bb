package cn.com.fenbelia.verify;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

public interface SignedDataValidateContainer {

    /**
     * 对电子签名的签名值进行验签
     *
     * @param type            签名类型
     * @param signAlgName     签名算法名称
     * @param tbsContent      待签名字节内容
     * @param signedValueRaw  电子签名的签名值二进制数据编码
     * @throws InvalidSignedValueException 签名无效的情况，如电子签名中的文件 Signature.xml 被篡改，电子签名失效。
     * @throws IOException                 读取签名值文件错误
     * @throws GeneralSecurityException    验签错误
     */
    void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValueRaw)
            throws InvalidSignedValueException, IOException, GeneralSecurityException;
}
