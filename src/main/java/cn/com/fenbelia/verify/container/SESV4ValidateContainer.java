/*
 * Verifies an SES version 4 electronic seal in two stages. First, the SM3 hash of the signed
 * content must equal the data hash recorded inside the seal. Then the seal's own signature over
 * its DER-encoded TBS_Sign must verify against the signer certificate embedded in it. Either
 * failure raises InvalidSignedValueException with the seal's property info.
 */
package cn.com.fenbelia.verify.container;

import cn.com.fenbelia.verify.SignedDataValidateContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.digest.SM3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.v4.SES_Signature;
import org.ofdrw.gm.ses.v4.TBS_Sign;
import org.ofdrw.sign.verify.exceptions.InvalidSignedValueException;

public class SESV4ValidateContainer implements SignedDataValidateContainer {

    @Override
    public void validate(SigType type, String signAlgName, byte[] tbsContent, byte[] signedValueRaw) throws IOException, GeneralSecurityException {
        // Any type other than Sign passes this check.
        if (type == SigType.Sign) {
            throw new IllegalArgumentException("签名类型(type)必须是 Seal，不支持电子印章验证");
        }
// 1. 计算待签名数据的SM3哈希
        MessageDigest md = new SM3.Digest();
        byte[] actualDataHash = md.digest(tbsContent);

// 2. 读取ofd签章中的数据哈希
        SES_Signature sesSignature = SES_Signature.getInstance(signedValueRaw);
        TBS_Sign toSign = sesSignature.getToSign();

        byte[] expectDataHash = toSign.getDataHash().getBytes();
// 3. 比对数据哈希
        if (!Arrays.equals(actualDataHash, expectDataHash)) {
            throw new InvalidSignedValueException(
                    "Signature.xml 文件被篡改，电子签章失效。(" + toSign.getPropertyInfo().getString() + ")");
        }
// 4. 使用签章者证书验证签章签名值
        Provider provider = new BouncyCastleProvider();
        // The provider is passed explicitly so that the certificate parser and the algorithm named
        // by the seal's own OID resolve against Bouncy Castle, whatever providers are installed.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        Certificate signCert = factory.generateCertificate(
                new ByteArrayInputStream(sesSignature.getCert().getOctets()));
        Signature sg = Signature.getInstance(sesSignature.getSignatureAlgID().getId(), provider);
        sg.initVerify(signCert);
        sg.update(toSign.getEncoded("DER"));
        if (!sg.verify(sesSignature.getSignature().getBytes())) {
            throw new InvalidSignedValueException(
                    "电子签章签名值验证不通过，电子签章失效。(" + toSign.getPropertyInfo().getString() + ")");
        }
    }
}
