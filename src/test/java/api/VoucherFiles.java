/*
 * Builds test fixture files on disk: a QR code PNG, OFD and PDF documents that show that image,
 * signed copies of both, and ZIP archives. A static block creates one SM2 key pair and a
 * self-signed certificate once per class load; every signing path goes through signedData, which
 * uses that shared key and certificate. A typical chain writes qrPng, passes its path to ofd or
 * pdf, then to sign or signPdf, and packs the results with zip or rezip.
 */
package api;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.digest.SM3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.ofdrw.gm.sm2strut.ContentInfo;
import org.ofdrw.gm.sm2strut.OIDs;
import org.ofdrw.gm.sm2strut.builder.SignedDataBuilder;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.edit.Attachment;
import org.ofdrw.layout.element.Img;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.ExtendSignatureContainer;
import org.ofdrw.sign.OFDSigner;
import org.ofdrw.sign.SignMode;
import org.ofdrw.sign.stamppos.NormalStampPos;

/**
 * 测试用凭证文件：二维码图片、OFD、PDF、ZIP，以及测试自建的 SM2 密钥与自签名证书
 */
public class VoucherFiles {

    public static final PrivateKey KEY;
    public static final X509Certificate CERT;

    static {
        try {
            // The provider must be registered first, because the key generator, certificate
            // converter and content signer below all ask for "BC" by name.
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            KeyPair keyPair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=voucher test");
            Date now = new Date();
            KEY = keyPair.getPrivate();
            // Subject and issuer are the same name, so the certificate is self-signed with serial
            // 1. It is valid from one day (86400000 ms) before class load to one day after.
            CERT = new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.ONE, new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(KEY)));
        } catch (Exception e) {
            // Any setup failure surfaces as an error during class initialisation, so no method
            // here can run with KEY or CERT unset.
            throw new IllegalStateException(e);
        }
    }

    public static Path qrPng(Path dir, String text) throws Exception {
        // The file name is fixed, so a second call with the same dir overwrites the earlier image.
        Path png = dir.resolve("qr.png");
        // The text is encoded as a 200 by 200 pixel QR matrix and written as PNG.
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "png", png);
        return png;
    }

    /**
     * OFD：首页一张图片，附件为 Doc_0/Attachs 下的各个文件
     */
    public static Path ofd(Path dir, String name, Path image, Path... attachments) throws Exception {
        Path ofd = dir.resolve(name);
        try (OFDDoc doc = new OFDDoc(ofd)) {
            doc.add(new Img(40, 40, image));
            for (Path attachment : attachments) {
                // Each attachment is stored under its own file name, so two paths with the same
                // file name give entries with one name.
                doc.addAttachment("/Doc_0/Attachs", new Attachment(attachment.getFileName().toString(), attachment));
            }
        }
        // The OFD is only fully written once the try block has closed the document, so the path is
        // returned after that.
        return ofd;
    }

    public static Path sign(Path ofd, Path signed, ExtendSignatureContainer container) throws Exception {
        try (OFDReader reader = new OFDReader(ofd); OFDSigner signer = new OFDSigner(reader, signed)) {
            // WholeProtected mode signs the whole package rather than selected parts.
            signer.setSignMode(SignMode.WholeProtected);
            signer.setSignContainer(container);
            // The stamp goes on page 1 at offset 10,10 with size 40 by 40.
            signer.addApPos(new NormalStampPos(1, 10, 10, 40, 40));
            signer.exeSign();
        }
        return signed;
    }

    /**
     * PDF：首页一张图片，文档信息中可带 hidexml（XBRL 的 gzip 再 Base64）
     */
    public static Path pdf(Path dir, String name, Path image, String hideXml) throws Exception {
        Path pdf = dir.resolve(name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            BufferedImage bufferedImage = ImageIO.read(image.toFile());
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                // The image is drawn at its pixel size with its lower-left corner at 50,500 in
                // page coordinates. The stream must be closed before save, or the page content is
                // incomplete.
                stream.drawImage(LosslessFactory.createFromImage(document, bufferedImage), 50, 500);
            }
            if (hideXml != null) {
                // The text is gzipped as UTF-8, then Base64-encoded, and stored under the custom
                // key hidexml in the document information dictionary.
                document.getDocumentInformation().getCOSObject().setString("hidexml", Base64.encode(ZipUtil.gzip(hideXml, "UTF-8")));
            }
            document.save(pdf.toFile());
        }
        return pdf;
    }

    /**
     * 签名 PDF；forged 不为空时签的是 forged，而不是签名范围内的内容
     */
    public static Path signPdf(Path pdf, Path signed, byte[] forged) throws Exception {
        try (PDDocument document = PDDocument.load(pdf.toFile()); OutputStream out = Files.newOutputStream(signed)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // PDFBox calls this callback during saveIncremental with the bytes covered by the
            // signature's byte range. The stream is only read when forged is null.
            document.addSignature(signature, content -> {
                try {
                    return signedData(forged != null ? forged : IOUtils.toByteArray(content));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The incremental save appends the signature after the loaded bytes, so the document
            // must still be open here.
            document.saveIncremental(out);
        }
        return signed;
    }

    /**
     * GB/T 35275 签名：对原文 SM3 摘要签名，封装为 ContentInfo
     */
    public static byte[] signedData(byte[] data) throws Exception {
        // The SM3 digest is both what gets signed and what is embedded in the signed data.
        byte[] digest = new SM3.Digest().digest(data);
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(KEY);
        // SM3withSM2 hashes its input again, so the signature value covers the 32-byte digest, not
        // the raw data.
        signature.update(digest);
        return new ContentInfo(OIDs.signedData, SignedDataBuilder.signedData(digest, signature.sign(), CERT)).getEncoded();
    }

    public static Path zip(Path zip, Map<String, byte[]> entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entries are written in the map's iteration order, and each name appears once because
            // map keys are unique.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * 复制压缩包，并替换或加入条目
     */
    public static Path rezip(Path src, Path dst, Map<String, byte[]> changes) throws Exception {
        // The LinkedHashMap keeps the source archive's entry order. Example: for source a, b and
        // changes b, c, putAll replaces b in place and appends c, giving a, b(new), c.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zipFile = new ZipFile(src.toFile())) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                entries.put(entry.getName(), IOUtils.toByteArray(zipFile.getInputStream(entry)));
            }
        }
        // Changes are applied after the whole source has been read and the ZipFile closed, so dst
        // may even be the same path as src.
        entries.putAll(changes);
        return zip(dst, entries);
    }

    public static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
