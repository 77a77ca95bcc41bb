/*
 * Adapts GB/T 35275 SignedData verification to the container interface. Only plain signatures are
 * accepted, and the check is handed to GBT35275Validate with the caller's algorithm name. A failed
 * result becomes an InvalidSignedValueException that carries its message.
 */
package cn.com.fenbelia.verify.container;

import cn.com.fenbelia.gm.sm2strut.GBT35275Validate;
import cn.com.fenbelia.gm.sm2strut.VerifyInfo;
import cn.com.fenbelia.verify.SignedDataValidateContainer;

import java.security.GeneralSecurityException;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

public class GBT35275ValidateContainer implements SignedDataValidateContainer {

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValueRaw)
            throws GeneralSecurityException {
        // Seal types are rejected before any verification.
        if (type != SigType.Sign) {
            throw new IllegalArgumentException("签名类型(type)必须是 Sign，不支持电子印章验证");
        }

        VerifyInfo verifyInfo = GBT35275Validate.validate(signAlgName, tbsContent, signedValueRaw);

        // 验证不通过
        if (!verifyInfo.result) {
            throw new InvalidSignedValueException(verifyInfo.hit);
        }
    }
}
