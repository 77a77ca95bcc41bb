/*
 * Turns images into QR text and QR text into QRCodeInfo fields. zoomInImage enlarges an image by
 * an integer factor, and extractImages decodes it with ZXing. getQRCodeInfo splits the decoded
 * comma-separated text by position and picks the field layout from the value in the second or
 * first field. The methods share no state, and PdfTool calls zoomInImage before extractImages on
 * each square page image.
 */
package cn.com.fenbelia.tools;

import api.info.QRCodeInfo;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.qrcode.BufferedImageLuminanceSource;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QRCodeTool {

    /**
     * 图像放大
     *
     * @param originalImage
     * @param times
     * @return
     */
    public static BufferedImage zoomInImage(BufferedImage originalImage, Integer times) {
        // Both sides are multiplied by times, which must be non-null to unbox. For example, 120x80
        // with 5 gives 600x400, and drawImage stretches the original to fill it.
        int width = originalImage.getWidth() * times;
        int height = originalImage.getHeight() * times;
        BufferedImage newImage = new BufferedImage(width, height, originalImage.getType());
        Graphics g = newImage.getGraphics();
        g.drawImage(originalImage, 0, 0, width, height, null);
        // dispose releases the graphics context once drawing is done.
        g.dispose();
        return newImage;
    }

    /**
     * 图像二维码识别
     *
     * @param image
     * @return
     * @throws IOException
     */
    public static String extractImages(BufferedImage image) throws IOException {
        // Returns the decoded text, or an empty string when neither attempt finds a code, so
        // callers test for emptiness rather than null.
        String returnResult = "";
        try {
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            Binarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
            Map<DecodeHintType, Object> hints = new HashMap<>();
            // Decoded bytes are read as UTF-8, TRY_HARDER spends more time searching, and
            // PURE_BARCODE assumes the image holds only the code.
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            Result result;
            try {
                result = new MultiFormatReader().decode(binaryBitmap, hints);
            } catch (NotFoundException e) {
                // 纯二维码方式只认整图都是二维码的图片，图中另有内容时按一般图片再识别一次
                hints.remove(DecodeHintType.PURE_BARCODE);
                // The retry reuses the same bitmap and hints map. If it also finds nothing, its
                // NotFoundException reaches the outer catch and the empty string is returned.
                result = new MultiFormatReader().decode(binaryBitmap, hints);
            }
            returnResult = result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * 格式转换
     * 支持深圳地税电子稀票和纸质深圳地税发票(包含二手车发票/财政票据/非税电子稀票)
     *
     * @param qrInfo
     * @return
     */
    public static QRCodeInfo getQRCodeInfo(String qrInfo) {

        // Blank text, and any text containing the tax-site host checked here, yield null without
        // parsing.
        if (StrUtil.isBlank(qrInfo) || qrInfo.contains("shenzhen.chinatax.gov.cn")) {
            return null;
        }
        QRCodeInfo qrCodeInfo = null;
        // String.split drops trailing empty fields, so a value ending in commas counts fewer
        // parts. For example, a,10,b,c,d, has length 5 and takes the short branch below.
        String[] qrInfoArr = qrInfo.split(",");
        if (qrInfoArr.length >= 6) {
            // Kinds 10, 20, 31 and 32 map fields 0 to 5 in order to tax bureau, kind, code,
            // number, fee and date; for example, a,10,b,c,d,e sets code b and date e. Fields 6 and
            // 7, when present, become the check code and confidential information.
            if ("10".equals(qrInfoArr[1]) || "20".equals(qrInfoArr[1]) || "31".equals(qrInfoArr[1]) || "32".equals(qrInfoArr[1])) {
                qrCodeInfo = new QRCodeInfo();
                qrCodeInfo.setTaxBureau(qrInfoArr[0]);
                qrCodeInfo.setKind(qrInfoArr[1]);
                qrCodeInfo.setCode(qrInfoArr[2]);
                qrCodeInfo.setNumber(qrInfoArr[3]);
                qrCodeInfo.setFee(qrInfoArr[4]);
                qrCodeInfo.setDate(qrInfoArr[5]);
                if (qrInfoArr.length > 6) {
                    qrCodeInfo.setCheckCode(qrInfoArr[6]);
                }
                if (qrInfoArr.length > 7) {
                    qrCodeInfo.setConfidentialInformation(qrInfoArr[7]);
                }
            } else if ("01".equals(qrInfoArr[1])) {
                //格式化二维码信息格式
                qrCodeInfo = new QRCodeInfo();
                // Kind 01 has no code, and fields 3 and 5 are skipped. The date comes from field 6
                // only when the text has at least seven fields.
                qrCodeInfo.setTaxBureau(qrInfoArr[0]);//深圳市地方税务局监
                qrCodeInfo.setKind(qrInfoArr[1]);//01
                qrCodeInfo.setNumber(qrInfoArr[2]);//发票号码
                qrCodeInfo.setFee(qrInfoArr[4]);//金额
                if (qrInfoArr.length > 6) {
                    qrCodeInfo.setDate(qrInfoArr[6]);//开票日期
                }
                if (qrInfoArr.length > 7) {
                    qrCodeInfo.setConfidentialInformation(qrInfoArr[7]);
                }
            } else if (qrInfoArr[0].contains("CZ-EI")) {
                // When field 1 is none of the kinds above, a CZ-EI marker in field 0 selects
                // another layout. Field 0 is the kind, field 4 the check code, field 5 the date
                // and field 6 the fee when present; field 1 is not read. Six or more fields
                // matching no branch give null.
                qrCodeInfo = new QRCodeInfo();
                qrCodeInfo.setKind(qrInfoArr[0]);//票种名称
                qrCodeInfo.setCode(qrInfoArr[2]);//购方单位信用代码
                qrCodeInfo.setNumber(qrInfoArr[3]);//发票号码
                if (qrInfoArr.length > 6) {
                    qrCodeInfo.setFee(qrInfoArr[6]);//金额
                }
                qrCodeInfo.setDate(qrInfoArr[5]);//开票日期
                qrCodeInfo.setCheckCode(qrInfoArr[4]);
            }
        } else if (qrInfoArr.length >= 5 && ("10".equals(qrInfoArr[1]))) {
            // Five-field text is accepted only for kind 10 and has no code or check code. The fee
            // is field 3 and the date field 4. Any shorter text, or another kind, falls through to
            // null.
            qrCodeInfo = new QRCodeInfo();
            qrCodeInfo.setTaxBureau(qrInfoArr[0]);
            qrCodeInfo.setKind(qrInfoArr[1]);
            qrCodeInfo.setNumber(qrInfoArr[2]);
            qrCodeInfo.setFee(qrInfoArr[3]);
            qrCodeInfo.setDate(qrInfoArr[4]);
            if (qrInfoArr.length > 5) {
                qrCodeInfo.setConfidentialInformation(qrInfoArr[5]);
            }
        }
        return qrCodeInfo;
    }
}
