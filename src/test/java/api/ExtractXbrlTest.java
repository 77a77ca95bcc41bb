/*
 * Extraction tests for OFD, PDF and ZIP sources via VoucherFileUtil, all on temporary files.
 * Success means code 200 with a VoucherFileInfo whose name matches and whose file holds the XBRL
 * text unchanged.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import api.info.AjaxResult;
import api.info.VoucherFileInfo;

import cn.com.fenbelia.tools.ZipTool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExtractXbrlTest {

    private static final String XBRL = "<xbrl><title>增值税电子普通发票</title></xbrl>";

    @TempDir
    Path dir;

    /**
     * Reads the extracted file back as UTF-8 so the test can compare it with the text it put in.
     */
    private static String extracted(AjaxResult result, String fileName) throws Exception {
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        VoucherFileInfo info = (VoucherFileInfo) result.getData();
        assertEquals(fileName, info.getFileName());
        return new String(Files.readAllBytes(Paths.get(info.getFilePath())), StandardCharsets.UTF_8);
    }

    @Test
    void fromOfd() throws Exception {
        Path xml = Files.write(dir.resolve("voucher.xml"), VoucherFiles.utf8(XBRL));
        // The OFD is built with both a QR image and the XML file, so extraction has to pick the
        // XML and not the image.
        Path ofd = VoucherFiles.ofd(dir, "voucher.ofd", VoucherFiles.qrPng(dir, "qr"), xml);
        assertEquals(XBRL, extracted(VoucherFileUtil.extractXBRLFromOFD(ofd.toString()), "voucher.xml"));
    }

    @Test
    void fromPdfHideXml() throws Exception {
        String xbrl = "<xbrl>CZ-EI 非税收入统一票据</xbrl>";
        Path pdf = VoucherFiles.pdf(dir, "voucher.pdf", VoucherFiles.qrPng(dir, "qr"), xbrl);
        // The expected name is a ticket configuration id plus .xml, not a name given to the
        // embedded text.
        assertEquals(xbrl, extracted(VoucherFileUtil.extractXBRLFromPDF(pdf.toFile()), "ntrev_gpm_issuer.xml"));
    }

    @Test
    void fromZipIntoGivenFolder() throws Exception {
        Path zip = VoucherFiles.zip(dir.resolve("voucher.zip"), Collections.singletonMap("voucher.xml", VoucherFiles.utf8(XBRL)));
        Path out = dir.resolve("out");
        AjaxResult result = VoucherFileUtil.extractXBRLFromZIP(zip.toString(), out.toString());
        assertEquals(XBRL, extracted(result, "voucher.xml"));
        // The file must land directly in the given folder under its entry name.
        assertEquals(out.resolve("voucher.xml").toString(), ((VoucherFileInfo) result.getData()).getFilePath());
    }

    @Test
    void missingFileOrNoXbrlIsError() throws Exception {
        // A missing source file must come back as an error result rather than an exception.
        assertEquals(500, VoucherFileUtil.extractXBRLFromOFD(dir.resolve("missing.ofd").toString()).getCode());
        Path zip = VoucherFiles.zip(dir.resolve("voucher.zip"), Collections.singletonMap("voucher.txt", VoucherFiles.utf8(XBRL)));
        // A ZIP with no .xml entry is rejected with this message.
        assertEquals("不是标准新试点票ZIP文件", VoucherFileUtil.extractXBRLFromZIP(zip.toFile()).getData());
    }

    @Test
    void unZipRefusesEntryOutsideFolder() throws Exception {
        Path zip = VoucherFiles.zip(dir.resolve("evil.zip"), Collections.singletonMap("../x", VoucherFiles.utf8("x")));
        // An entry named ../x would resolve outside the target folder; unZip must return false and
        // write nothing beside it.
        assertFalse(ZipTool.unZip(zip.toFile(), dir.resolve("in").toString()));
        assertFalse(Files.exists(dir.resolve("x")));
    }
}
