/*
 * Pulls invoice data out of PDF files in two ways. extractXBRL reads a Base64, gzip-compressed XML
 * string stored under the document-information key hidexml, unpacks it through ZipTool.uncompress
 * and writes it to disk under a name chosen from its content. identificationQRCode scans square
 * images on the first page and returns the first QR text that QRCodeTool decodes. Both public
 * methods load the PDF themselves and close it in a finally block. extractFiles and
 * getEmbeddedFile together copy a named attachment out of a map of file specifications into a
 * fresh temp folder.
 */
package cn.com.fenbelia.tools;

import cn.com.fenbelia.enums.TicketEnum;
import cn.hutool.core.util.StrUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfTool {

    private static final String DEFAULT_ISSUER_XBRL_FILENAME = "voucher_issuer.xbrl";

    /**
     * 提取发票内的文件内容
     *
     * @param pdfFilePath
     * @param outputFilePath
     * @return
     */
    public static File extractXBRL(String pdfFilePath, String outputFilePath) throws IOException {
        // Returns null when the PDF has no hidexml entry or it is blank, and otherwise returns the
        // written file. A load or write failure propagates as IOException, while a failure during
        // close is only printed.
        File xbrlFile = null;
        File pdfFile = new File(pdfFilePath);

        PDDocument document = null;
        try {
            // 加载pdf文件到PDDocument对象中
            document = PDDocument.load(pdfFile);
            PDDocumentInformation info = document.getDocumentInformation();
            // The XML is kept as a string value in the document-information dictionary and is read
            // through the raw COS object, because hidexml is not one of the standard info fields.
            String xbrlStr = info.getCOSObject().getString("hidexml");
            if (StrUtil.isBlank(xbrlStr)) {
                return null;
            }

            // 转string
            xbrlStr = xbrlStr.replaceAll("\n", "");
            // Line breaks are stripped first because the basic java.util.Base64 decoder used in
            // uncompress rejects them.
            byte[] xbrlByte = ZipTool.uncompress(xbrlStr);
            // The gunzipped bytes are read as UTF-8 text, which is used for the name checks below
            // and then written out as is.
            xbrlStr = StrUtil.utf8Str(xbrlByte);

            String fileName = null;
            // Name choice: text containing CZ-EI and the Chinese phrase for a unified non-tax
            // revenue receipt gets the NTREV_GPM_ISSUER config id plus .xml. Other CZ-EI text gets
            // the FINANCIAL_ELECTRONIC config id, and anything else becomes xbrl.xml.
            if (xbrlStr.contains("CZ-EI")) {
                if (xbrlStr.contains("非税收入统一票据")) {
                    fileName = TicketEnum.NTREV_GPM_ISSUER.getConfigId() + ".xml";
                } else {
                    fileName = TicketEnum.FINANCIAL_ELECTRONIC.getConfigId() + ".xml";
                }
            } else {
                fileName = "xbrl.xml";
            }
            // With no output folder given, the file goes to <tmpdir>/xbrl/xbrl_<32-hex
            // uuid>/<name>, so each call gets its own folder. A given folder has the name appended
            // directly.
            if (StrUtil.isBlank(outputFilePath)) {
                outputFilePath = System.getProperty("java.io.tmpdir") + File.separator + "xbrl" + File.separator + "xbrl_"
                        + UUIDTool.uuid() + File.separator + fileName;
            } else {
                outputFilePath = outputFilePath + File.separator + fileName;
            }
            xbrlFile = new File(outputFilePath);
            FileTool.writeStringToFile(xbrlFile, xbrlStr);
        } finally {
            // document stays null if load throws. Close errors are printed so they do not replace
            // the method's own result or exception.
            if (document != null) {
                try {
                    // 关闭流
                    document.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return xbrlFile;
    }

    /**
     * 文件抽取
     *
     * @param names
     * @param attachName 要抽取的文件名
     * @return
     * @throws IOException
     */
    private static File extractFiles(Map<String, PDComplexFileSpecification> names, String attachName) throws IOException {
        // Returns the first entry whose declared file name equals attachName exactly, or null when
        // none matches. attachName must not be null because equals is called on it.
        for (Map.Entry<String, PDComplexFileSpecification> entry : names.entrySet()) {
            PDComplexFileSpecification fileSpec = entry.getValue();
            String filename = fileSpec.getFile();
            if (attachName.equals(filename)) {
                PDEmbeddedFile embeddedFile = PdfTool.getEmbeddedFile(fileSpec);
                // Each match is written to its own <tmpdir>/temp/<uuid>_temp folder under its
                // original name, so equally named attachments from different calls do not collide.
                File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp" + File.separator + attachName);

                //创建父文件夹
                File fileParent = file.getParentFile();
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                // The whole embedded stream is read into memory by toByteArray before it is
                // written.
                fos.write(embeddedFile.toByteArray());
                fos.close();
                return file;
            }
        }
        return null;
    }

    /**
     * 获取内嵌文件
     *
     * @param fileSpec
     * @return
     */
    private static PDEmbeddedFile getEmbeddedFile(PDComplexFileSpecification fileSpec) {
        // Tries the Unicode, DOS, Mac and Unix embedded-file entries in that order, then the plain
        // one, and returns the first that exists. A null spec, or one with none of these entries,
        // yields null.
        PDEmbeddedFile embeddedFile = null;
        if (fileSpec != null) {
            embeddedFile = fileSpec.getEmbeddedFileUnicode();
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileDos();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileMac();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFileUnix();
            }
            if (embeddedFile == null) {
                embeddedFile = fileSpec.getEmbeddedFile();
            }
        }
        return embeddedFile;
    }

    /**
     * pdf文件二维码识别
     *
     * @param file
     * @return
     */
    public static String identificationQRCode(File file) {
        // Only the first page is examined. Returns the first non-empty decoded text, an empty
        // string when no square image decodes, or null when loading or decoding throws
        // IOException.
        String result;
        PDDocument document = null;
        try {
            //加载pdf
            document = PDDocument.load(file);

            //获取页码
            PDPageTree allPages = document.getDocumentCatalog().getPages();

            //首页
            PDPage page = allPages.get(0);
            PDResources resources = page.getResources();
            Iterator<COSName> cosNames = resources.getXObjectNames().iterator();

            result = "";
            BufferedImage bufferedImage;
            while (cosNames.hasNext()) {
                COSName objectName = cosNames.next();
                PDXObject xobject = resources.getXObject(objectName);
                if (xobject instanceof PDImageXObject) {
                    PDImageXObject imageQr = (PDImageXObject) xobject;
                    BufferedImage image = imageQr.getImage();
                    // Only square images are tried as QR codes. Each is enlarged five times before
                    // decoding, so 60x60 becomes 300x300.
                    if (image.getHeight() == image.getWidth()) {
                        bufferedImage = QRCodeTool.zoomInImage(image, 5);
                        result = QRCodeTool.extractImages(bufferedImage);
                    }
                } else {
                    continue;
                }
                // A non-empty result ends the scan, so later images on the page are not decoded.
                if(StrUtil.isNotEmpty(result)){
                    break;
                }
            }
            return result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
