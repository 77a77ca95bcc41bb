/*
 * Entry point for electronic voucher handling. Receiving reads the QR text from an OFD or PDF and
 * parses it with QRCodeTool. Verification checks signatures in OFD, PDF or ZIP files, and
 * extraction pulls the XBRL file out of each container. Receiving and verifying dispatch on the
 * lower-cased extension and hand the format work to OfdTool, PdfTool, ZipTool and PDFValidator.
 * The two conversions share one template rule: a template element whose text holds ${name} maps
 * that element to JSON field name, so json2Xbrl and toJson agree only while they read the same
 * template.
 */
package cn.com.fenbelia.tools;

import api.info.AjaxResult;
import api.info.VoucherFileInfo;
import api.info.VoucherReceiveInfo;

import cn.com.fenbelia.enums.TicketEnum;
import cn.com.fenbelia.verify.PDFValidator;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class FileTool {

    /**
     * 电子凭证接收，识别 OFD 或 PDF 文件中的二维码
     *
     * @param filePath 文件路径
     * @return 凭证类型与二维码信息
     * @throws Exception 文件类型不支持或未识别到二维码
     */
    public static VoucherReceiveInfo receiveVoucher(String filePath) throws Exception {
        File file = new File(filePath);
        // Lower-casing lets a name like X.OFD pass; a name with no extension gives empty text and
        // falls to the unsupported branch.
        String voucherType = FileUtil.extName(file).toLowerCase();
        String qrInfo;
        if ("ofd".equals(voucherType)) {
            qrInfo = OfdTool.identificationQRCode(file);
        } else if ("pdf".equals(voucherType)) {
            qrInfo = PdfTool.identificationQRCode(file);
        } else {
            throw new Exception("不支持的文件类型");
        }
        // Blank covers null, empty and whitespace-only text, so a failed scan becomes an exception
        // before any parsing.
        if (StrUtil.isBlank(qrInfo)) {
            throw new Exception("未识别到二维码");
        }
        VoucherReceiveInfo voucherReceiveInfo = new VoucherReceiveInfo();
        voucherReceiveInfo.setVoucherType(voucherType);
        // getQRCodeInfo can return null for text it cannot parse (the tests show blank text, a
        // link as first item, or an unknown kind), so qrCodeInfo may be null here.
        voucherReceiveInfo.setQrCodeInfo(QRCodeTool.getQRCodeInfo(qrInfo));
        return voucherReceiveInfo;
    }

    /**
     * 电子凭证验签，按扩展名验证 OFD、PDF 或 ZIP 文件
     *
     * @param filePath 文件路径
     * @return 验签成功或失败的结果，失败时数据为失败原因
     * @throws Exception 验签异常
     */
    public static AjaxResult verificationSignature(String filePath) throws Exception {
        File file = new File(filePath);
        String fileType = FileUtil.extName(file).toLowerCase();
        String resultJson;
        // The OFD and PDF checks both answer with a JSON string carrying Errcode and Errmsg; only
        // Errcode "0" counts as success.
        if ("ofd".equals(fileType)) {
            resultJson = OfdTool.verificationSignature(file);
        } else if ("pdf".equals(fileType)) {
            resultJson = PDFValidator.PDFSignVerify(file);
        } else if ("zip".equals(fileType)) {
            // ZIP verification yields a plain boolean, so no failure reason is available and data
            // stays null.
            return ZipTool.verificationSignature(file) ? AjaxResult.success("验签成功", null) : AjaxResult.error("验签失败", null);
        } else {
            // Unlike receiveVoucher, an unknown extension is reported as an error result, not
            // thrown.
            return AjaxResult.error("验签失败", "不支持的文件类型");
        }
        JSONObject result = JSON.parseObject(resultJson);
        if ("0".equals(result.getString("Errcode"))) {
            return AjaxResult.success("验签成功", null);
        }
        return AjaxResult.error("验签失败", result.getString("Errmsg"));
    }

    /**
     * OFD文件提取XBRL
     *
     * @param ofdFilePath    ofd文件路径
     * @param outputFilePath 输出目录，为空时输出到临时目录
     * @return 提取出的XBRL文件
     * @throws Exception 未提取到XBRL
     */
    public static VoucherFileInfo extractXBRLFromOFD(String ofdFilePath, String outputFilePath) throws Exception {
        return toVoucherFileInfo(OfdTool.extractXBRL(ofdFilePath, outputFilePath));
    }

    /**
     * PDF文件提取XBRL
     *
     * @param pdfFilePath    pdf文件路径
     * @param outputFilePath 输出目录，为空时输出到临时目录
     * @return 提取出的XBRL文件
     * @throws Exception 未提取到XBRL
     */
    public static VoucherFileInfo extractXBRLFromPDF(String pdfFilePath, String outputFilePath) throws Exception {
        return toVoucherFileInfo(PdfTool.extractXBRL(pdfFilePath, outputFilePath));
    }

    /**
     * ZIP文件提取XBRL
     *
     * @param zipFilePath    zip文件路径
     * @param outputFilePath 输出目录，为空时输出到临时目录
     * @return 提取出的XBRL文件
     * @throws Exception 未提取到XBRL
     */
    public static VoucherFileInfo extractXBRLFromZIP(String zipFilePath, String outputFilePath) throws Exception {
        return toVoucherFileInfo(ZipTool.extractXBRL(zipFilePath, outputFilePath));
    }

    /**
     * Shared by the three extract methods: a null File from the tools becomes an exception,
     * otherwise the name is the bare file name and the path is made absolute.
     */
    private static VoucherFileInfo toVoucherFileInfo(File xbrlFile) throws Exception {
        if (xbrlFile == null) {
            throw new Exception("文件不存在或未找到XBRL文件");
        }
        VoucherFileInfo voucherFileInfo = new VoucherFileInfo();
        voucherFileInfo.setFileName(xbrlFile.getName());
        voucherFileInfo.setFilePath(xbrlFile.getAbsolutePath());
        return voucherFileInfo;
    }

    /**
     * json 转 xbrl，按票据类型的模板填写 ${字段}
     *
     * @param jsonValue json内容
     * @param configId  配置id
     * @return xbrl 字符串
     * @throws Exception 不支持的票据类型
     */
    public static String json2Xbrl(String jsonValue, String configId) throws Exception {
        JSONObject jsonObject = JSON.parseObject(jsonValue);
        String xbrl = readTemplate(getTicketEnum(configId));
        // Each entry is a whole expression such as "${fphm}"; substring(2, length - 1) strips "${"
        // and "}" to give the JSON key "fphm".
        List<String> filedExpList = PatternTool.getFiledExpList(xbrl);
        for (String filedExp : filedExpList) {
            String value = jsonObject.getString(filedExp.substring(2, filedExp.length() - 1));
            // Missing keys become empty text, and escaping turns a value like "a&b" into "a&amp;b"
            // so the XML stays well-formed; replace swaps every copy of the expression at once.
            xbrl = xbrl.replace(filedExp, XmlUtil.escape(StrUtil.nullToEmpty(value)));
        }
        return xbrl;
    }

    /**
     * 标准xbrl 转 json
     *
     * @param xbrlXml  xbrl 内容
     * @param configId 配置id
     * @return 字段与值，xbrl 内容与票据类型不匹配时为 null
     * @throws Exception 不支持的票据类型或 xbrl 解析失败
     */
    public static JSONObject xml2Json(String xbrlXml, String configId) throws Exception {
        TicketEnum ticket = getTicketEnum(configId);
        // A plain substring test on the raw text: XBRL lacking this ticket's keyword yields null
        // before any parsing.
        if (!xbrlXml.contains(ticket.getKey())) {
            return null;
        }
        return toJson(readXml(xbrlXml), ticket);
    }

    /**
     * 标准xbrl 转 json，票据类型按内容中的关键字识别，关键字最长者优先
     *
     * @param xbrlXml xbrl 内容
     * @return 字段与值，不是标准的 xbrl 或无法识别票据类型时为 null
     * @throws Exception xbrl 解析失败
     */
    public static JSONObject xml2Json(String xbrlXml) throws Exception {
        Document document = readXml(xbrlXml);
        // Only the root's name is checked here; a matching document still needs a ticket keyword
        // below to produce JSON.
        if (!"xbrl".equals(document.getRootElement().getName())) {
            return null;
        }
        TicketEnum ticket = null;
        for (TicketEnum item : TicketEnum.values()) {
            // The strict > keeps the longest matching keyword, so with keys "ab" and "abc" both
            // present "abc" wins; on equal lengths the earlier enum constant stays.
            if (xbrlXml.contains(item.getKey()) && (ticket == null || item.getKey().length() > ticket.getKey().length())) {
                ticket = item;
            }
        }
        if (ticket == null) {
            return null;
        }
        return toJson(document, ticket);
    }

    /**
     * 取模板中值为 ${字段} 的元素名，再取 xbrl 中同名元素的文本
     */
    private static JSONObject toJson(Document document, TicketEnum ticket) throws DocumentException {
        Map<String, String> filedMap = new HashMap<>();
        // The template is re-read and parsed on each call; only direct children of its root are
        // scanned, and only the first ${...} in an element's text counts.
        for (Element element : readXml(readTemplate(ticket)).getRootElement().elements()) {
            List<String> filedExpList = PatternTool.getFiledExpList(element.getText());
            // isNotEmpty covers both results of getFiledExpList seen in the tests: null for text
            // with no expression and an empty list for "${}".
            if (CollUtil.isNotEmpty(filedExpList)) {
                String filedExp = filedExpList.get(0);
                filedMap.put(element.getQualifiedName(), filedExp.substring(2, filedExp.length() - 1));
            }
        }
        JSONObject jsonObject = new JSONObject();
        // Elements match by qualified name, so prefixes must agree with the template; elements the
        // template lacks are dropped, and a repeated element overwrites the earlier value.
        for (Element element : document.getRootElement().elements()) {
            String filed = filedMap.get(element.getQualifiedName());
            if (filed != null) {
                jsonObject.put(filed, element.getText());
            }
        }
        return jsonObject;
    }

    private static TicketEnum getTicketEnum(String configId) throws Exception {
        // Matching is exact and case-sensitive; an unknown or null configId throws, so
        // readTemplate only ever receives enum values and a configId like "../x" never becomes a
        // resource path.
        for (TicketEnum item : TicketEnum.values()) {
            if (item.getConfigId().equals(configId)) {
                return item;
            }
        }
        throw new Exception("不支持的票据类型：" + configId);
    }

    /**
     * 读取票据类型的 XBRL 模板 xbrl/配置id.xml
     */
    private static String readTemplate(TicketEnum ticket) {
        return ResourceUtil.readUtf8Str("xbrl/" + ticket.getConfigId() + ".xml");
    }

    private static Document readXml(String xml) throws DocumentException {
        SAXReader reader = new SAXReader();
        //不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader.read(new StringReader(xml));
    }

    /**
     * 读取文件字节
     */
    public static byte[] file2ByteArray(String path) {
        return FileUtil.readBytes(path);
    }

    /**
     * 按 UTF-8 读取文件内容
     */
    public static String readFileString(String path) {
        return FileUtil.readUtf8String(path);
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDir(File dir) {
        // FileUtil.del also removes a plain file passed in, not only a directory.
        FileUtil.del(dir);
    }

    /**
     * 按 UTF-8 写入文件，父目录不存在时创建
     */
    public static void writeStringToFile(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }
}
