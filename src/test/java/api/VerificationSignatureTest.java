/*
 * Signature checks through VoucherFileUtil on vouchers signed during the test with the shared test
 * certificate and key from VoucherFiles. Good OFD, PDF and ZIP signatures must give code 200,
 * while altered, unsigned or forged files must fail, in several cases with a specific reason text
 * in data. OFD files are signed both with a GB/T 35275 signed-data container and with an SES v4
 * seal container.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import api.info.AjaxResult;

import cn.hutool.core.codec.Base64;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ofdrw.gm.ses.v1.SES_ESPictrueInfo;
import org.ofdrw.gm.ses.v1.SES_Header;
import org.ofdrw.gm.ses.v4.CertInfoList;
import org.ofdrw.gm.ses.v4.SESeal;
import org.ofdrw.gm.ses.v4.SES_CertList;
import org.ofdrw.gm.ses.v4.SES_ESPropertyInfo;
import org.ofdrw.gm.ses.v4.SES_SealInfo;
import org.ofdrw.gm.sm2strut.OIDs;
import org.ofdrw.sign.signContainer.GBT35275DSContainer;
import org.ofdrw.sign.signContainer.SESV4Container;

public class VerificationSignatureTest {

    @TempDir
    Path dir;

    private Path ofd() throws Exception {
        // Writes a fresh unsigned OFD with one QR image on each call, so each signing starts from
        // its own file.
        return VoucherFiles.ofd(dir, "voucher.ofd", VoucherFiles.qrPng(dir, "qr"));
    }

    private SESeal seal() throws Exception {
        // The seal is valid from now until 86400000 ms (one day) later, so a check run inside the
        // test falls within its validity window.
        ASN1GeneralizedTime now = new ASN1GeneralizedTime(new Date());
        ASN1GeneralizedTime end = new ASN1GeneralizedTime(new Date(System.currentTimeMillis() + 86400000L));
        DEROctetString cert = new DEROctetString(VoucherFiles.CERT.getEncoded());
        // The seal info lists the test certificate as its only certificate and carries a 40 by 40
        // PNG picture.
        SES_SealInfo sealInfo = new SES_SealInfo()
                .setHeader(new SES_Header(SES_Header.V4, new DERIA5String("test")))
                .setEsID("seal-1")
                .setProperty(new SES_ESPropertyInfo(new ASN1Integer(1), new DERUTF8String("测试印章"), SES_ESPropertyInfo.CertListType,
                        new SES_CertList(new CertInfoList().add(cert)), now, now, end))
                .setPicture(new SES_ESPictrueInfo().setType("PNG").setData(Files.readAllBytes(VoucherFiles.qrPng(dir, "seal"))).setWidth(40).setHeight(40));
        // The seal info's DER encoding is signed with SM3withSM2; looking up the "BC" provider
        // requires BouncyCastle to be registered first, or getInstance throws.
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(VoucherFiles.KEY);
        signature.update(sealInfo.getEncoded("DER"));
        return new SESeal(sealInfo, cert, OIDs.SM3withSM2, new DERBitString(signature.sign()));
    }

    @Test
    void signedAndSealedOfd() throws Exception {
        Path signed = VoucherFiles.sign(ofd(), dir.resolve("signed.ofd"), new GBT35275DSContainer(VoucherFiles.CERT, VoucherFiles.KEY));
        AjaxResult result = VoucherFileUtil.verificationSignature(signed.toString());
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        Path sealed = VoucherFiles.sign(ofd(), dir.resolve("sealed.ofd"), new SESV4Container(VoucherFiles.KEY, seal(), VoucherFiles.CERT));
        result = VoucherFileUtil.verificationSignature(sealed.toFile());
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
    }

    @Test
    void changedOrUnsignedOfd() throws Exception {
        Path unsigned = ofd();
        Path signed = VoucherFiles.sign(unsigned, dir.resolve("signed.ofd"), new GBT35275DSContainer(VoucherFiles.CERT, VoucherFiles.KEY));
        // Replacing the first page's content after signing must make verification fail.
        Path changed = VoucherFiles.rezip(signed, dir.resolve("changed.ofd"),
                Collections.singletonMap("Doc_0/Pages/Page_0/Content.xml", VoucherFiles.utf8("<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"/>")));
        assertEquals(500, VoucherFileUtil.verificationSignature(changed.toString()).getCode());
        // An OFD with no signature reports this reason rather than passing.
        assertEquals("没有签名文件", VoucherFileUtil.verificationSignature(unsigned.toString()).getData());
    }

    @Test
    void signedOrUnsignedPdf() throws Exception {
        Path unsigned = VoucherFiles.pdf(dir, "voucher.pdf", VoucherFiles.qrPng(dir, "qr"), null);
        Path signed = VoucherFiles.signPdf(unsigned, dir.resolve("signed.pdf"), null);
        AjaxResult result = VoucherFileUtil.verificationSignature(signed.toString());
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        assertEquals("没有签章", VoucherFileUtil.verificationSignature(unsigned.toString()).getData());
        // The signature is made over different bytes, so the signed content no longer matches the
        // document.
        Path forged = VoucherFiles.signPdf(unsigned, dir.resolve("forged.pdf"), VoucherFiles.utf8("another pdf"));
        assertEquals("待签名原文不符", VoucherFileUtil.verificationSignature(forged.toString()).getData());
        Path updated = dir.resolve("updated.pdf");
        try (PDDocument document = PDDocument.load(signed.toFile()); OutputStream out = Files.newOutputStream(updated)) {
            document.getDocumentInformation().setTitle("changed after signing");
            // Marking the info dictionary as updated is what makes saveIncremental write the
            // changed title as a revision appended after the signed bytes.
            document.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
            document.saveIncremental(out);
        }
        assertEquals("签名不涵盖整个文件", VoucherFileUtil.verificationSignature(updated.toString()).getData());
    }

    @Test
    void signedOrChangedZip() throws Exception {
        byte[] xml = VoucherFiles.utf8("<xbrl>增值税电子普通发票</xbrl>");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("voucher.xml", xml);
        // The .sign entry holds Base64 of signed data over the exact XML bytes, so changing the
        // XML afterwards must break verification.
        entries.put("voucher.sign", VoucherFiles.utf8(Base64.encode(VoucherFiles.signedData(xml))));
        Path zip = VoucherFiles.zip(dir.resolve("voucher.zip"), entries);
        AjaxResult result = VoucherFileUtil.verificationSignature(zip.toString());
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        entries.put("voucher.xml", VoucherFiles.utf8("<xbrl>增值税电子专用发票</xbrl>"));
        Path changed = VoucherFiles.zip(dir.resolve("changed.zip"), entries);
        assertEquals(500, VoucherFileUtil.verificationSignature(changed.toString()).getCode());
        // The .txt file is never created; the extension alone yields the error.
        assertEquals(500, VoucherFileUtil.verificationSignature(dir.resolve("voucher.txt").toString()).getCode());
    }
}
