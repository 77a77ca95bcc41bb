/*
 * Checks that each digital signature in a PDF verifies and that the signatures together cover the
 * whole file, and returns the outcome as a JSON string with an Errcode and, on failure, an Errmsg.
 * The file is parsed strictly. Each signature's byte range is checked for shape and placement, and
 * its value is verified as GB/T 35275 SignedData with SM2 over SM3. Finally the furthest signed
 * offset is compared with the file length.
 */
package cn.com.fenbelia.verify;

import cn.com.fenbelia.gm.sm2strut.GBT35275Validate;
import cn.com.fenbelia.gm.sm2strut.VerifyInfo;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

public class PDFValidator {

    /**
     * Returns at the first failing check: 001 means no signature, 002 a malformed byte range, 003
     * incomplete coverage, 004 a failed verification and 000 any exception.
     */
    public static String PDFSignVerify(File pdfFile) {
        JSONObject jsonObject = new JSONObject();
        PDDocument document = null;
        RandomAccessBufferedFileInputStream raFile = null;
        try {
            raFile = new RandomAccessBufferedFileInputStream(pdfFile);
            PDFParser parser = new PDFParser(raFile);
            // 关闭宽松解析，使用严格的解析模式
            parser.setLenient(false);
            parser.parse();
            document = parser.getPDDocument();

            List<PDSignature> signatures = document.getSignatureDictionaries();
            if (signatures.size() == 0) {
                jsonObject.put("Errcode", "001");
                jsonObject.put("Errmsg", "没有签章");
                return jsonObject.toJSONString();
            }
            // The whole file is kept in memory because both the signed content and the signature
            // value are cut from these bytes by offset.
            byte[] pdfBytes = FileUtils.readFileToByteArray(pdfFile);
            long signedLength = 0;
            for (PDSignature sig : document.getSignatureDictionaries()) {
                COSDictionary sigDict = sig.getCOSObject();
                int[] byteRange = sig.getByteRange();
                COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
                if (byteRange.length != 4) {
                    jsonObject.put("Errcode", "002");
                    jsonObject.put("Errmsg", "签名字节范围必须有4个项目");
                    return jsonObject.toJSONString();
                }
                // 0 表示文件的开始，1 表示签名开始前的长度，2 表示签名结束后，3 表示签名结束后到文件结束的长度
                int contentLen = contents.getString().length()*2+2;
                if (byteRange[0] != 0 || byteRange[1]+contentLen != byteRange[2]) {
                    jsonObject.put("Errcode", "003");
                    jsonObject.put("Errmsg", "签名不涵盖整个文件");
                    return jsonObject.toJSONString();
                }
                // Each signature may cover a different prefix of the file, so only the furthest
                // end offset reached by any of them is kept.
                signedLength = Math.max(signedLength, (long) byteRange[2] + byteRange[3]);
                // 签名值为 GB/T 35275 SignedData，其后补齐的 0 不属于签名值
                byte[] signedValue = new ASN1InputStream(sig.getContents(pdfBytes)).readObject().getEncoded();
                VerifyInfo verifyInfo = GBT35275Validate.validate(GMObjectIdentifiers.sm2sign_with_sm3.getId(), sig.getSignedContent(pdfBytes), signedValue);
                if (!verifyInfo.result) {
                    jsonObject.put("Errcode", "004");
                    jsonObject.put("Errmsg", verifyInfo.hit);
                    return jsonObject.toJSONString();
                }
            }
            // 最后一次签名之后追加的内容不在任何签名范围内
            if (signedLength != pdfBytes.length) {
                jsonObject.put("Errcode", "003");
                jsonObject.put("Errmsg", "签名不涵盖整个文件");
                return jsonObject.toJSONString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
            jsonObject.put("Errcode", "000");
            jsonObject.put("Errmsg", "签名无法识别");
            return jsonObject.toJSONString();
        }finally {
            try {
                // The raw stream is closed directly only when parsing produced no document.
                if(document!=null){
                    document.close();
                } else if (raFile != null) {
                    raFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when every signature verified and the coverage matched, and success carries
        // no Errmsg.
        jsonObject.put("Errcode", "0");
        return jsonObject.toJSONString();
    }
}
