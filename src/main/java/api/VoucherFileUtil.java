/*
 * Exposes FileTool's voucher operations as static methods: receiving a voucher, verifying its
 * signature, extracting XBRL from OFD, PDF and ZIP files, and converting between JSON and XBRL.
 * Each method logs a start line, then makes a single FileTool call inside try and returns the
 * outcome as an AjaxResult. In catch, any Exception becomes AjaxResult.error carrying its message,
 * and a finally block logs the end line. Most methods wrap FileTool's value with
 * AjaxResult.success. Signature verification instead passes FileTool's own AjaxResult through, and
 * XBRL-to-JSON maps a null result to an error. File overloads forward file.getPath() to the same
 * FileTool call as the String overloads, and no state besides the static logger is shared, so
 * calls need no order.
 */
package api;

import api.info.AjaxResult;
import api.info.VoucherFileInfo;
import api.info.VoucherReceiveInfo;

import cn.com.fenbelia.tools.FileTool;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static methods and no instance fields, so every call is independent of any other.
 */
public class VoucherFileUtil {

    /**
     * One static logger serves every method; because each start and end message names its
     * parameter list, the log shows which overload ran.
     */
    private static final Log log = LogFactory.getLog(VoucherFileUtil.class);

    /**
     * 电子凭证接收
     * @param filePath 文件路径
     * @return AjaxResult，成功时数据为 VoucherReceiveInfo
     */
    public static AjaxResult receiveVoucher(String filePath) {
        log.info("电子凭证接收开始(filePath)------");
        try {
            // FileTool.receiveVoucher may throw any Exception; the catch below is what stops it
            // reaching the caller.
            VoucherReceiveInfo voucherReceiveInfo = FileTool.receiveVoucher(filePath);
            return AjaxResult.success("接收成功", voucherReceiveInfo);
        } catch (Exception e) {
            // The exception is passed as the Throwable argument of Log.error, so its stack trace
            // is logged while only getMessage() reaches the caller; an exception without a message
            // yields error data of null.
            log.error("接收异常：{}", e);
            return AjaxResult.error("接收失败", e.getMessage());
        } finally {
            // finally runs after the return value has been built, so the end line appears after
            // both the success and the error result, and even if an Error escapes the catch.
            log.info("电子凭证接收结束(filePath)------");
        }
    }

    /**
     * 电子凭证接收
     * @param file 文件
     * @return AjaxResult，成功时数据为 VoucherReceiveInfo
     */
    public static AjaxResult receiveVoucher(File file) {
        log.info("电子凭证接收开始(file)------");
        try {
            // getPath() gives the path the File was built with, not an absolute one, so a relative
            // File stays relative for FileTool; a null file throws NullPointerException here and
            // comes back as an error result.
            VoucherReceiveInfo voucherReceiveInfo = FileTool.receiveVoucher(file.getPath());
            return AjaxResult.success("接收成功", voucherReceiveInfo);
        } catch (Exception e) {
            log.error("接收异常：{}", e);
            return AjaxResult.error("接收失败", e.getMessage());
        } finally {
            log.info("电子凭证接收结束(file)------");
        }
    }


    /**
     * 电子凭证验签
     * @param filePath  签名文件路径
     * @return AjaxResult
     */
    public static AjaxResult verificationSignature(String filePath) {
        log.info("电子凭证验签开始(filePath)------");
        try {
            // FileTool's AjaxResult is returned unchanged, so its success or failure message and
            // data come from FileTool; this method only adds logging and turns a thrown exception
            // into a failure result.
            return FileTool.verificationSignature(filePath);
        } catch (Exception e) {
            log.error("验签异常：{}", e);
            return AjaxResult.error("验签失败", e.getMessage());
        } finally {
            log.info("电子凭证验签结束(filePath)------");
        }
    }

    /**
     * 电子凭证验签
     * @param file  签名文件
     * @return AjaxResult
     */
    public static AjaxResult verificationSignature(File file) {
        log.info("电子凭证验签开始(file)------");
        try {
            // Same as the path overload once getPath() has produced the string; a null file fails
            // here and is reported through the catch.
            return FileTool.verificationSignature(file.getPath());
        } catch (Exception e) {
            log.error("验签异常：{}", e);
            return AjaxResult.error("验签失败", e.getMessage());
        } finally {
            log.info("电子凭证验签结束(file)------");
        }
    }

    /**
     * OFD文件提取XBRL
     * @param ofdFilePath ofd文件路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromOFD(String ofdFilePath) {
        log.info("OFD文件提取XBRL开始(ofdFilePath)------");
        try {
            // An empty output path is passed, so this call behaves exactly like
            // extractXBRLFromOFD(ofdFilePath, "").
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromOFD(ofdFilePath, "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("OFD文件提取XBRL结束(ofdFilePath)------");
        }
    }


    /**
     * OFD文件提取XBRL
     * @param ofdFile ofd文件
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromOFD(File ofdFile) {
        log.info("OFD文件提取XBRL开始(ofdFile)------");
        try {
            // Equivalent to extractXBRLFromOFD(ofdFile.getPath(), ""), with only the log text
            // differing.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromOFD(ofdFile.getPath(), "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("OFD文件提取XBRL结束(ofdFile)------");
        }
    }

    /**
     * OFD文件提取XBRL（提取到指定路径）
     * @param ofdFilePath ofd文件路径
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromOFD(String ofdFilePath,String outputFilePath) {
        log.info("OFD文件提取XBRL开始(ofdFilePath，outputFilePath)------");
        try {
            // outputFilePath is forwarded without any check, so a null or empty value reaches
            // FileTool as given.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromOFD(ofdFilePath, outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("OFD文件提取XBRL结束(ofdFilePath，outputFilePath)------");
        }
    }


    /**
     * OFD文件提取XBRL（提取到指定路径）
     * @param ofdFile ofd文件
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromOFD(File ofdFile,String outputFilePath) {
        log.info("OFD文件提取XBRL开始(ofdFile，outputFilePath)------");
        try {
            // The File is reduced to getPath() before the same call as the String overload;
            // outputFilePath is forwarded untouched.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromOFD(ofdFile.getPath(), outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("OFD文件提取XBRL结束(ofdFile，outputFilePath)------");
        }
    }


    /**
     * PDF文件提取XBRL
     * @param pdfFilePath pdf文件路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromPDF(String pdfFilePath) {
        log.info("PDF文件提取XBRL开始(ofdFilePath)------");
        try {
            // Uses the same empty output path as the one-argument OFD extraction, so it matches
            // extractXBRLFromPDF(pdfFilePath, "").
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromPDF(pdfFilePath, "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("PDF文件提取XBRL结束(ofdFilePath)------");
        }
    }


    /**
     * PDF文件提取XBRL
     * @param pdfFile pdf文件
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromPDF(File pdfFile) {
        log.info("PDF文件提取XBRL开始(pdfFile)------");
        try {
            // Equivalent to extractXBRLFromPDF(pdfFile.getPath(), "").
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromPDF(pdfFile.getPath(), "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("PDF文件提取XBRL结束(pdfFile)------");
        }
    }

    /**
     * PDF文件提取XBRL（提取到指定路径）
     * @param pdfFilePath pdf文件路径
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromPDF(String pdfFilePath,String outputFilePath) {
        log.info("PDF文件提取XBRL开始(pdfFilePath，outputFilePath)------");
        try {
            // Both paths go to FileTool unchanged; any exception from it, including one about the
            // output location, becomes "提取失败" with its message.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromPDF(pdfFilePath, outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("PDF文件提取XBRL结束(pdfFilePath，outputFilePath)------");
        }
    }


    /**
     * PDF文件提取XBRL（提取到指定路径）
     * @param pdfFile pdf文件
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromPDF(File pdfFile,String outputFilePath) {
        log.info("PDF文件提取XBRL开始(pdfFile，outputFilePath)------");
        try {
            // The File is converted with getPath() before delegating; a null pdfFile gives an
            // error result, not an exception.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromPDF(pdfFile.getPath(), outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("PDF文件提取XBRL结束(pdfFile，outputFilePath)------");
        }
    }


    /**
     * ZIP文件提取XBRL
     * @param zipFilePath zip文件路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromZIP(String zipFilePath) {
        log.info("ZIP文件提取XBRL开始(zipFilePath)------");
        try {
            // Same empty output path as the other single-argument extractions, so it matches
            // extractXBRLFromZIP(zipFilePath, "").
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromZIP(zipFilePath, "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("ZIP文件提取XBRL结束(zipFilePath)------");
        }
    }


    /**
     * ZIP文件提取XBRL
     * @param zipFile zip文件
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromZIP(File zipFile) {
        log.info("ZIP文件提取XBRL开始(zipFile)------");
        try {
            // Equivalent to extractXBRLFromZIP(zipFile.getPath(), "").
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromZIP(zipFile.getPath(), "");
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("ZIP文件提取XBRL结束(zipFile)------");
        }
    }

    /**
     * ZIP文件提取XBRL（提取到指定路径）
     * @param zipFilePath zip文件路径
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromZIP(String zipFilePath,String outputFilePath) {
        log.info("ZIP文件提取XBRL开始(zipFilePath，outputFilePath)------");
        try {
            // zipFilePath and outputFilePath are forwarded unchecked; validation, if any, happens
            // inside FileTool.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromZIP(zipFilePath, outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("ZIP文件提取XBRL结束(zipFilePath，outputFilePath)------");
        }
    }


    /**
     * ZIP文件提取XBRL（提取到指定路径）
     * @param zipFile zip文件
     * @param outputFilePath 输出路径
     * @return AjaxResult，成功时数据为 VoucherFileInfo
     */
    public static AjaxResult extractXBRLFromZIP(File zipFile,String outputFilePath) {
        log.info("ZIP文件提取XBRL开始(zipFile，outputFilePath)------");
        try {
            // The File is reduced to getPath(); outputFilePath is passed as given.
            VoucherFileInfo voucherFileInfo = FileTool.extractXBRLFromZIP(zipFile.getPath(), outputFilePath);
            return AjaxResult.success("提取成功", voucherFileInfo);
        } catch (Exception e) {
            log.error("提取异常：{}", e);
            return AjaxResult.error("提取失败", e.getMessage());
        } finally {
            log.info("ZIP文件提取XBRL结束(zipFile，outputFilePath)------");
        }
    }



    /**
     * json 转 xbrl
     * @param jsonValue json内容
     * @param configId 配置id
     * @return AjaxResult，成功时数据为 xbrl 字符串
     */
    public static AjaxResult json2Xbrl(String jsonValue, String configId) {
        log.info("JSON转换XBRL开始------");
        try {
            // jsonValue and configId are forwarded unchanged, and on success the XBRL comes back
            // as plain String data in the result.
            String xbrlStr = FileTool.json2Xbrl(jsonValue, configId);
            return AjaxResult.success("转换成功", xbrlStr);
        } catch (Exception e) {
            log.error("转换异常：{}", e);
            return AjaxResult.error("转换失败", e.getMessage());
        } finally {
            log.info("JSON转换XBRL结束------");
        }
    }


    /**
     * 标准xbrl 转 json
     * @param xbrlXml xbrl 内容
     * @param configId 配置id
     * @return AjaxResult，成功时数据为 JSONObject
     */
    public static AjaxResult xml2Json(String xbrlXml,String configId)  {
        log.info("XBRL转换JSON开始(xbrlXml，configId)------");
        try {
            JSONObject jsonObject = FileTool.xml2Json(xbrlXml, configId);
            // A null result from FileTool is not an exception, so it is checked here and reported
            // as an error saying the XBRL content does not match the bill type, not as a success
            // carrying null.
            if (Objects.isNull(jsonObject)) {
                return AjaxResult.error("转换失败", "XBRL内容与票据类型不匹配");
            }
            return AjaxResult.success("转换成功",jsonObject);
        } catch (Exception e) {
            log.error("转换异常：{}", e);
            return AjaxResult.error("转换失败", e.getMessage());
        } finally {
            log.info("XBRL转换JSON结束(xbrlXml，configId)------");
        }
    }

    /**
     * 标准xbrl 转 json
     * @param xbrlXml xbrl 内容
     * @return AjaxResult，成功时数据为 JSONObject
     */
    public static AjaxResult xml2Json(String xbrlXml)  {
        log.info("XBRL转换JSON开始(xbrlXml)------");
        try {
            JSONObject jsonObject = FileTool.xml2Json(xbrlXml);
            // Same null check as the two-argument form, but with no configId to match against, the
            // message says the input is not standard XBRL.
            if (Objects.isNull(jsonObject)) {
                return AjaxResult.error("转换失败", "不是标准的XBRL");
            }
            return AjaxResult.success("转换成功",jsonObject);
        } catch (Exception e) {
            log.error("转换异常：{}", e);
            // Exceptions raised while parsing xbrlXml, including those from null or malformed
            // input, end here and return the exception message as error data.
            return AjaxResult.error("转换失败", e.getMessage());
        } finally {
            log.info("XBRL转换JSON结束(xbrlXml)------");
        }
    }

}
