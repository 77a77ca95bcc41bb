/*
 * Handles OFD files by unzipping each one into a fresh per-call directory under java.io.tmpdir,
 * reading XML, attachment or image entries from it, and deleting that directory in a finally
 * block. verificationSignature reads OFD.xml to find the signatures list and picks a validator
 * container from the first Signature Type attribute. It then runs OFDValidator over the original
 * file and reports the outcome as a JSON string. extractXBRL copies the first attachment
 * containing "<xbrl" to an output location. identificationQRCode takes the GraphCode text from
 * original_invoice.xml, or scans resource images for a QR code when that file is absent. No state
 * is shared between calls; getItemStr is a plain string helper.
 */
package cn.com.fenbelia.tools;

import cn.com.fenbelia.verify.OFDValidator;
import cn.com.fenbelia.verify.SignedDataValidateContainer;
import cn.com.fenbelia.verify.container.GBT35275ValidateContainer;
import cn.com.fenbelia.verify.container.SESV4ValidateContainer;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.ofdrw.reader.OFDReader;
import org.xml.sax.InputSource;

public class OfdTool {

    /**
     * 验证OFD签名
     *
     * @param file
     * @return
     * @throws DocumentException
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static String verificationSignature(File file) throws DocumentException, IOException, GeneralSecurityException {
        // Result codes in Errcode are: "0" validated; "001" unpack failed or the signatures path
        // leaves the temp dir; "002" no Signatures node; "003" validation threw, with its message
        // in Errmsg.
        JSONObject jsonObject = new JSONObject();
        //临时目录
        String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp";
        File tempDir = new File(tempPath);
        tempDir.mkdirs();
        try {
            //解压缩ofd文件
            boolean unZipOfd = ZipTool.unZip(file, tempPath);
            if (!unZipOfd) {
                jsonObject.put("Errcode", "001");
                jsonObject.put("Errmsg", "不是正规的OFD文件");
                return jsonObject.toJSONString();
            }
            SignedDataValidateContainer validator = null;
            {
                SAXReader reader = new SAXReader();
                //不解析外部实体
                reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                //OFD.XML文件，获取里面的签名文件名
                Document ofdDocument = reader.read(new File(tempDir + File.separator + "OFD.xml"));
                List<Node> signaturesNodes = ofdDocument.selectNodes("/ofd:OFD/ofd:DocBody/ofd:Signatures");
                if (CollectionUtil.isEmpty(signaturesNodes)) {
                    jsonObject.put("Errcode", "002");
                    jsonObject.put("Errmsg", "没有签名文件");
                    return jsonObject.toJSONString();
                }
                // Only the first Signatures node is used; its text is a path relative to the
                // unpacked root.
                Node signaturesNode = signaturesNodes.get(0);
                String signaturesNodeValue = signaturesNode.getStringValue();
                //Signatures.xml文件路径，到XML里面获取签名类型
                File signaturesFile = new File(tempDir + File.separator + signaturesNodeValue);
                // Normalizing both paths resolves ".." segments. A value such as "../../x" then
                // resolves outside basePath, fails startsWith (which compares whole path
                // elements), and yields 001 instead of reading a file outside the temp dir.
                Path basePath = tempDir.toPath().toAbsolutePath().normalize();
                Path signaturesPath = signaturesFile.toPath().toAbsolutePath().normalize();
                if (!signaturesPath.startsWith(basePath)) {
                    jsonObject.put("Errcode", "001");
                    jsonObject.put("Errmsg", "不是正规的OFD文件");
                    return jsonObject.toJSONString();
                }
                signaturesFile = signaturesPath.toFile();
                Document signaturesDocument = reader.read(signaturesFile);
                // Only the first Signature's Type decides the validator. "Sign" selects GBT35275.
                // A missing attribute or any other value selects SESV4.
                List<Node> signatureTypeNodes = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature/@Type");
                if (CollectionUtil.isEmpty(signatureTypeNodes)) {
                    validator = new SESV4ValidateContainer();
                } else {
                    Attribute signatureAttribute = (Attribute) signatureTypeNodes.get(0);
                    String signatureTypeAttributeValue = signatureAttribute.getValue();
                    //签名类型为Sign
                    if ("Sign".equals(signatureTypeAttributeValue)) {
                        validator = new GBT35275ValidateContainer();
                    } else {
                        validator = new SESV4ValidateContainer();
                    }
                }
            }
            // Validation reads the original file, not the unpacked copy; the copy served only to
            // choose the validator.
            Path src = Paths.get(file.getPath());
            // Try-with-resources closes the validator first and then the reader, even when
            // validation throws.
            try (
                    OFDReader ofdReader = new OFDReader(src);
                    OFDValidator ofdValidator = new OFDValidator(ofdReader)
            ) {
                ofdValidator.setValidator(validator);
                ofdValidator.exeValidate();
                jsonObject.put("Errcode", "0");
            } catch (Exception e) {
                jsonObject.put("Errcode", "003");
                jsonObject.put("Errmsg", e.getMessage());
            }
        } finally {
            //删除解压的临时文件
            FileTool.deleteDir(tempDir);
        }
        return jsonObject.toJSONString();
    }

    /**
     * 提取OFD文件中的XBRL数据
     *
     * @param ofdFilePath
     * @param outputFilePath
     * @return
     */
    public static File extractXBRL(String ofdFilePath, String outputFilePath) throws Exception {
        // Stays null when the file does not exist, unpacking fails, Doc_0/Attachs is absent, or no
        // attachment contains "<xbrl".
        File xbrlFile = null;
        File ofdFile = new File(ofdFilePath);
        if (Objects.nonNull(ofdFile) && ofdFile.exists()) {
            //临时目录
            String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp";
            File tempDir = new File(tempPath);
            tempDir.mkdirs();
            try {
                //解压缩ofd文件到指定目录下
                boolean unzipFlag = ZipTool.unZip(ofdFile, tempPath);
                if (unzipFlag) {
                    // Only the first document's attachment folder, fixed as Doc_0, is searched.
                    File file = new File(tempPath + File.separator + "Doc_0" + File.separator + "Attachs");
                    if (file.exists()) {
                        // File.listFiles gives no guaranteed order, so when several attachments
                        // contain "<xbrl" it is not fixed which one gets copied.
                        File[] listFiles = file.listFiles();
                        for (File fileItem : listFiles) {
                            String readFileString = FileTool.readFileString(fileItem.getPath());
                            // A plain substring test over the whole file text, not an XML parse.
                            if (readFileString.contains("<xbrl")) {
                                // A blank output path creates a unique folder under tmpdir/xbrl.
                                // Otherwise the argument is treated as a directory and the
                                // attachment name is appended, so "/out" with "a.xml" becomes
                                // "/out/a.xml".
                                if (StrUtil.isBlank(outputFilePath)) {
                                    outputFilePath = System.getProperty("java.io.tmpdir") + File.separator + "xbrl" + File.separator + "xbrl_" + UUIDTool.uuid() + File.separator + fileItem.getName();
                                } else {
                                    outputFilePath = outputFilePath + File.separator + fileItem.getName();
                                }
                                xbrlFile = new File(outputFilePath);
                                // The copy must happen inside the try, before finally deletes the
                                // unpacked source. Commons IO copyFile creates missing parent
                                // directories of the target.
                                FileUtils.copyFile(fileItem, xbrlFile);
                                // Stops at the first match, so at most one file is copied.
                                break;
                            }
                        }
                    }
                }
            } finally {
                //删除解压的临时文件
                FileTool.deleteDir(tempDir);
            }
        }
        return xbrlFile;
    }

    /**
     * 提取OFD版式文件中的二维码
     *
     * @param file
     * @return
     * @throws Exception
     */
    public static String identificationQRCode(File file) throws Exception {
        // Stays null when neither the XML tag nor any image yields text.
        String qrInfo = null;
        //临时目录
        String tempPath = System.getProperty("java.io.tmpdir") + File.separator + "temp" + File.separator + UUIDTool.uuid() + "_temp";
        File tempDir = new File(tempPath);
        tempDir.mkdirs();
        try {
            //解压缩ofd文件到指定目录下
            boolean unzipFlag = ZipTool.unZip(file, tempPath);
            // Unlike verificationSignature, an unpack failure here is thrown rather than reported
            // as a code.
            if (!unzipFlag) {
                throw new Exception("解压文件识别二维码信息失败");
            }
            File xmlFile = new File(tempDir + File.separator + "Doc_0" + File.separator + "Attachs" + File.separator + "original_invoice.xml");
            File tagsXmlFile = new File(tempDir + File.separator + "Doc_0" + File.separator + "Tags" + File.separator + "CustomTag.xml");
            //判断是否存在original_invoice.xml
            if (!xmlFile.exists()) {
                File resFileDir = new File(tempDir + File.separator + "Doc_0" + File.separator + "Res");
                if (!resFileDir.exists()) {
                    resFileDir = new File(tempDir + File.separator + "Doc_0" + File.separator + "Res_0");
                }
                if (resFileDir.exists()) {
                    File[] files = resFileDir.listFiles();
                    BufferedImage image = null;
                    for (File fileItem : files) {
                        // I/O errors while reading a resource propagate as IOException.
                        image = ImageIO.read(fileItem);
                        // 非图片资源（如字体）读不出图像，跳过
                        if (image == null) {
                            continue;
                        }
                        // Each image is scaled by QRCodeTool with factor 5 before decoding.
                        image = QRCodeTool.zoomInImage(image, 5);
                        qrInfo = QRCodeTool.extractImages(image);
                        // The first non-blank decode wins; the scan order follows listFiles, which
                        // is unspecified.
                        if (StrUtil.isNotBlank(qrInfo)) {
                            break;
                        }
                    }
                }
                // Returning here still runs the finally block, so the temp dir is removed.
                return qrInfo;
            }
            String xmlFileStr = FileTool.readFileString(xmlFile.getPath());
            // getItemStr keeps the tags, so only the text between them is taken, with outer
            // whitespace trimmed. Only the first match is used.
            List<String> itemStr = getItemStr(xmlFileStr, "<fp:GraphCode>", "</fp:GraphCode>");
            // When original_invoice.xml exists but has no GraphCode pair, qrInfo stays null and
            // the image scan is not tried.
            if (CollUtil.isNotEmpty(itemStr)) {
                qrInfo = StrUtil.subBetween(itemStr.get(0), "<fp:GraphCode>", "</fp:GraphCode>").trim();
            }
        } finally {
            //删除解压的临时文件
            FileTool.deleteDir(tempDir);
        }
        return qrInfo;
    }

    /**
     * 提取 begin 到 end 之间的字符串内容（含首尾标记）
     *
     * @param allText
     * @param begin
     * @param end
     * @return
     */
    private static List<String> getItemStr(String allText, String begin, String end) {
        // Collects every begin…end segment, markers included, by repeatedly cutting the text just
        // after each end marker. With "x<a>1</a><a>2</a>", "<a>" and "</a>", it returns "<a>1</a>"
        // and "<a>2</a>".
        List<String> results = new ArrayList<>();
        int beginIndex = allText.indexOf(begin);
        int endIndex = allText.indexOf(end);
        // A pair is taken only when the first end marker comes after the first begin marker. A
        // stray end marker before the next begin stops the scan, and later pairs are dropped.
        if (beginIndex > -1 && endIndex > 0 && beginIndex < endIndex) {
            String substring = allText.substring(beginIndex, endIndex + end.length());
            while (StrUtil.isNotBlank(substring)) {
                results.add(substring);
                // Searching resumes after the consumed end marker, so each segment is returned
                // once.
                allText = allText.substring(endIndex + end.length());
                beginIndex = allText.indexOf(begin);
                endIndex = allText.indexOf(end);
                if (beginIndex > -1 && endIndex > 0 && beginIndex < endIndex) {
                    substring = allText.substring(beginIndex, endIndex + end.length());
                } else {
                    break;
                }
            }
        }
        return results;
    }

}
