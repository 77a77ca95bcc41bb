/*
 * Tests for QR receiving and parsing. OFD and PDF vouchers built in a temporary folder must give
 * code 200, the lower-case file type, and a QRCodeInfo whose fastjson text equals QR_INFO. Other
 * QR layouts are checked through QRCodeTool directly. Fastjson writes keys alphabetically and
 * leaves null fields out, which the expected strings rely on.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import api.info.AjaxResult;
import api.info.VoucherReceiveInfo;

import cn.com.fenbelia.tools.QRCodeTool;

import com.alibaba.fastjson.JSON;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ReceiveVoucherTest {

    /**
     * The eight items map in order to taxBureau, kind, code, number, fee, date, checkCode and
     * confidentialInformation, e.g. "044001900111" to code and "ABCD" to the last field.
     */
    private static final String QR = "01,10,044001900111,12345678,100.00,20240101,12345678901234567890,ABCD";
    private static final String QR_INFO = "{\"checkCode\":\"12345678901234567890\",\"code\":\"044001900111\",\"confidentialInformation\":\"ABCD\","
            + "\"date\":\"20240101\",\"fee\":\"100.00\",\"kind\":\"10\",\"number\":\"12345678\",\"taxBureau\":\"01\"}";

    @TempDir
    Path dir;

    private static void assertReceived(AjaxResult result, String voucherType) {
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        VoucherReceiveInfo info = (VoucherReceiveInfo) result.getData();
        assertEquals(voucherType, info.getVoucherType());
        assertEquals(QR_INFO, JSON.toJSONString(info.getQrCodeInfo()));
    }

    @Test
    void ofdWithOriginalInvoiceXml() throws Exception {
        Path xml = dir.resolve("original_invoice.xml");
        // The page image encodes other text, so passing shows that the GraphCode text in
        // original_invoice.xml is used ahead of the image.
        Files.write(xml, VoucherFiles.utf8("<fp:Invoice><fp:GraphCode>" + QR + "</fp:GraphCode></fp:Invoice>"));
        Path ofd = VoucherFiles.ofd(dir, "invoice.ofd", VoucherFiles.qrPng(dir, "not this one"), xml);
        assertReceived(VoucherFileUtil.receiveVoucher(ofd.toString()), "ofd");
    }

    @Test
    void ofdWithQrImageBesideFonts() throws Exception {
        Path ofd = VoucherFiles.ofd(dir, "image.ofd", VoucherFiles.qrPng(dir, QR));
        Map<String, byte[]> fonts = new HashMap<>();
        // Font entries that are not images sit next to the QR image and must be skipped; the
        // upper-case .OFD name checks that extensions are matched case-insensitively.
        for (String name : new String[]{"a.ttf", "m.otf", "z.ttf"}) {
            fonts.put("Doc_0/Res/" + name, VoucherFiles.utf8("not an image"));
        }
        Path withFonts = VoucherFiles.rezip(ofd, dir.resolve("fonts.OFD"), fonts);
        assertReceived(VoucherFileUtil.receiveVoucher(withFonts.toFile()), "ofd");
    }

    @Test
    void pdfWithQrImage() throws Exception {
        Path pdf = VoucherFiles.pdf(dir, "invoice.pdf", VoucherFiles.qrPng(dir, QR), null);
        assertReceived(VoucherFileUtil.receiveVoucher(pdf.toString()), "pdf");
        // The QR is shifted 20 pixels right and a solid black 200 by 20 bar is drawn below it, so
        // detection must cope with extra marks in the page image.
        BufferedImage captioned = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = captioned.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 240, 240);
        graphics.drawImage(ImageIO.read(VoucherFiles.qrPng(dir, QR).toFile()), 20, 0, null);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(20, 210, 200, 20);
        graphics.dispose();
        Path png = dir.resolve("captioned.png");
        ImageIO.write(captioned, "png", png.toFile());
        assertReceived(VoucherFileUtil.receiveVoucher(VoucherFiles.pdf(dir, "captioned.pdf", png, null).toString()), "pdf");
    }

    @Test
    void otherTypeOrNoQrCodeIsError() throws Exception {
        Path txt = Files.write(dir.resolve("invoice.txt"), VoucherFiles.utf8(QR));
        AjaxResult result = VoucherFileUtil.receiveVoucher(txt.toString());
        assertEquals(500, result.getCode());
        // A .txt path is refused by type before any content is read, so its QR text plays no part.
        assertEquals("不支持的文件类型", result.getData());
        Path pdf = Files.write(dir.resolve("broken.pdf"), VoucherFiles.utf8("not a pdf"));
        // A .pdf that is not a real PDF still counts as supported and fails as no QR code found.
        assertEquals("未识别到二维码", VoucherFileUtil.receiveVoucher(pdf.toString()).getData());
    }

    @Test
    void qrCodeLayouts() {
        assertEquals(QR_INFO, JSON.toJSONString(QRCodeTool.getQRCodeInfo(QR)));
        // With a name first, the third item is the number, the fifth the fee, the seventh the date
        // and the eighth the ciphertext; the x and y items are skipped.
        assertEquals("{\"confidentialInformation\":\"ABCD\",\"date\":\"20240101\",\"fee\":\"100.00\",\"kind\":\"01\",\"number\":\"12345678\",\"taxBureau\":\"深圳市地方税务局\"}",
                JSON.toJSONString(QRCodeTool.getQRCodeInfo("深圳市地方税务局,01,12345678,x,100.00,y,20240101,ABCD")));
        // Empty trailing items leave date and confidentialInformation null, so they drop out of
        // the JSON.
        assertEquals("{\"fee\":\"100.00\",\"kind\":\"01\",\"number\":\"12345678\",\"taxBureau\":\"深圳市地方税务局\"}",
                JSON.toJSONString(QRCodeTool.getQRCodeInfo("深圳市地方税务局,01,12345678,x,100.00,y,,")));
        // In the CZ-EI layout the prefixed first item is the kind and the second is skipped, then
        // come code, number, check code, date and fee; without a seventh item fee is simply
        // absent.
        assertEquals("{\"checkCode\":\"chk\",\"code\":\"91440300\",\"date\":\"20240101\",\"fee\":\"100.00\",\"kind\":\"CZ-EI-44\",\"number\":\"0001\"}",
                JSON.toJSONString(QRCodeTool.getQRCodeInfo("CZ-EI-44,v1,91440300,0001,chk,20240101,100.00")));
        assertEquals("{\"checkCode\":\"chk\",\"code\":\"91440300\",\"date\":\"20240101\",\"kind\":\"CZ-EI-44\",\"number\":\"0001\"}",
                JSON.toJSONString(QRCodeTool.getQRCodeInfo("CZ-EI-44,v1,91440300,0001,chk,20240101")));
        // A five-item layout reads taxBureau, kind, number, fee and date.
        assertEquals("{\"date\":\"20240101\",\"fee\":\"100.00\",\"kind\":\"10\",\"number\":\"12345678\",\"taxBureau\":\"01\"}",
                JSON.toJSONString(QRCodeTool.getQRCodeInfo("01,10,12345678,100.00,20240101")));
    }

    @Test
    void qrCodeNotParsed() {
        // Blank text, a link as the first item, and an unknown kind each give null rather than a
        // partial result.
        assertNull(QRCodeTool.getQRCodeInfo(" "));
        assertNull(QRCodeTool.getQRCodeInfo("https://shenzhen.chinatax.gov.cn/fp,01,10,1,2,3,4"));
        assertNull(QRCodeTool.getQRCodeInfo("01,99,1,2,3,4"));
    }
}
