/*
 * Handles the ZIP and compressed-string forms of invoice data. verificationSignature and
 * extractXBRL each unpack an archive with unZip into a fresh <tmpdir>/temp/<uuid>_temp folder and
 * pick the .xml file from its top level, plus the .sign file for verification. Both pass the
 * folder to FileTool.deleteDir in a finally block. xbrlVerification checks a Base64 SM2-with-SM3
 * signature over the XML bytes through GBT35275Validate, and uncompress decodes the Base64 gzip
 * string that PdfTool reads from a PDF.
 */
package cn.com.fenbelia.tools;

import cn.com.fenbelia.gm.sm2strut.GBT35275Validate;
import cn.com.fenbelia.gm.sm2strut.VerifyInfo;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;

public class ZipTool {

    /**
     * 验签
     *
     * @param zipfile
     * @return
     */
    public static Boolean verificationSignature(File zipfile) throws Exception {

        // Each call gets its own random folder, so concurrent calls do not share extracted files.
        String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp";
        File tempDir = new File(tempPath);
        tempDir.mkdirs();
        try {
            boolean unzipFlag = unZip(zipfile, tempPath);

            // unZip reports any failure, including a rejected entry path, as false, and that
            // becomes a thrown exception here.
            if (!unzipFlag) {
                throw new Exception("验签失败");
            }

            // Only top-level files are inspected. If several end in .xml or .sign, the last one in
            // listing order wins, and File.listFiles does not define that order.
            File[] listFiles = tempDir.listFiles();
            File xmlFile = null;
            File signFile = null;
            for (File file : listFiles) {
                if (file.getName().endsWith(".xml")) {
                    xmlFile = file;
                }
                if (file.getName().endsWith(".sign")) {
                    signFile = file;
                }
            }
            if (xmlFile == null || signFile == null) {
                throw new Exception("不是标准新试点票ZIP文件");
            }
            // The signature file is read as text and passed on as Base64. A false result means the
            // signature did not match, while malformed data throws.
            return xbrlVerification(FileTool.file2ByteArray(xmlFile.getPath()), FileTool.readFileString(signFile.getPath()));
        } finally {
            // Runs even when unzipping or verification throws, so the temp folder is always handed
            // to deleteDir.
            FileTool.deleteDir(tempDir);
        }
    }

    /**
     * Writes every entry under tempPath and returns true. On the first exception it returns false,
     * leaving entries already written for the caller to delete.
     */
    public static boolean unZip(File file, String tempPath) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            // 解压目标目录，防止条目名跳出该目录
            String basePath = new File(tempPath).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    // Directory entries are created as named. File entries below create any
                    // missing parents themselves, so archives without directory entries also
                    // unpack.
                    String dirPath = tempPath + File.separator + entry.getName();
                    File dir = new File(dirPath);
                    dir.mkdirs();
                } else {
                    // 如果是文件就打开压缩包的io，将内容取出来
                    File targetFile = new File(tempPath + File.separator + entry.getName());
                    // basePath ends with a separator, so a sibling such as <dir>2/x is not
                    // accepted just because it shares the <dir> prefix.
                    if (!targetFile.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Illegal zip entry: " + entry.getName());
                    }
                    // 然后创建文件
                    if (!targetFile.getParentFile().exists()) {
                        targetFile.getParentFile().mkdirs();
                    }
                    targetFile.createNewFile();
                    // 打开压缩包中的输入流和目标文件的输出流，出错时也会关闭
                    try (InputStream is = zipFile.getInputStream(entry);
                         FileOutputStream fos = new FileOutputStream(targetFile)) {
                        // Copies in 1 KB chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            // 将源文件内容写到目标文件中
                            fos.write(buf, 0, len);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean xbrlVerification(byte[] sourceData, String signedBase64) {
        // Null inputs throw at once. Everything else, including bad Base64 or ASN.1, is wrapped in
        // a RuntimeException, so false is returned only when validation itself rejects the
        // signature.
        if (sourceData == null) {
            throw new RuntimeException("原数据为空");
        }
        if (signedBase64 == null) {
            throw new RuntimeException("签名数据为空");
        }
        try {
            // Decoding, ASN.1 parsing and validation all sit in this try. The signature must parse
            // as an ASN.1 sequence, which is re-encoded and checked with the SM2-with-SM3
            // algorithm identifier.
            byte[] signedData = Base64.decode(signedBase64);
            // 获取签名信息
            ASN1Sequence seq = ASN1Sequence.getInstance(signedData);
            // 验证签名
            VerifyInfo verifyInfo = GBT35275Validate.validate(GMObjectIdentifiers.sm2sign_with_sm3.getId(), sourceData, seq.getEncoded());
            return verifyInfo.result;

        } catch (Exception e) {
            throw new RuntimeException("验签失败", e);
        }
    }

    /**
     * zip文件提取
     *
     * @param zipFilePath
     * @param outputFilePath
     * @return
     * @throws Exception
     */
    public static File extractXBRL(String zipFilePath, String outputFilePath) throws Exception {
        // Returns null without throwing when the path does not exist. Otherwise it returns a copy
        // of the archive's .xml file, or throws if unzipping fails or no .xml is found.
        File xbrlFile = null;
        File zipFile = new File(zipFilePath);

        if (Objects.nonNull(zipFile) && zipFile.exists()) {

            String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp";
            File tempDir = new File(tempPath);
            tempDir.mkdirs();
            try {
                boolean unzipFlag = unZip(zipFile, tempPath);

                if (!unzipFlag) {
                    throw new Exception("解析失败");
                }

                File[] listFiles = tempDir.listFiles();
                File xmlFileFromZip = null;
                // When several top-level .xml files exist, the last one listed is used.
                for (File file : listFiles) {
                    if (file.getName().endsWith(".xml")) {
                        xmlFileFromZip = file;
                    }
                }

                if (Objects.nonNull(xmlFileFromZip) && xmlFileFromZip.exists()) {
                    // The copy keeps the .xml name from the archive and is needed because the
                    // extracted original is deleted below. With no folder given it goes to
                    // <tmpdir>/xbrl/xbrl_<uuid>/.
                    if (StrUtil.isBlank(outputFilePath)) {
                        outputFilePath = System.getProperty("java.io.tmpdir") + File.separator + "xbrl" + File.separator + "xbrl_"
                                + UUIDTool.uuid() + File.separator + xmlFileFromZip.getName();
                    } else {
                        outputFilePath = outputFilePath + File.separator + xmlFileFromZip.getName();
                    }
                    xbrlFile = new File(outputFilePath);
                    FileUtils.copyFile(xmlFileFromZip, xbrlFile);
                } else {
                    throw new Exception("不是标准新试点票ZIP文件");
                }
            } finally {
                FileTool.deleteDir(tempDir);
            }
        }
        return xbrlFile;
    }

    /**
     * 解压
     *
     * @param compressedBase64
     * @return
     */
    public static byte[] uncompress(String compressedBase64) {

        // Null or empty input returns null. Invalid Base64 throws IllegalArgumentException from
        // the decoder before the try, and gzip errors become RuntimeException.
        if (compressedBase64 == null || compressedBase64.length() == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The basic decoder accepts no line breaks, which is why PdfTool strips them first.
        ByteArrayInputStream in = new ByteArrayInputStream(java.util.Base64.getDecoder().decode(compressedBase64));
        GZIPInputStream gunzip = null;
        try {
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // The 256-byte buffer is refilled until read returns -1 at end of stream.
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (gunzip != null) {
                try {
                    // Close failures are ignored because all output has already been copied into
                    // out.
                    gunzip.close();
                } catch (IOException e) {
                }
            }
        }
        return out.toByteArray();
    }
}
