/*
 * Prints each step's AjaxResult as one fastjson line, prefixed with the operation name. Given a
 * path, receiving and verification run for any extension, while extraction runs only for a .ofd,
 * .pdf or .zip ending, matched case-insensitively.
 */
package api;

import api.info.AjaxResult;

import com.alibaba.fastjson.JSON;

/**
 * 示例：无参数时把一张发票的 JSON 转为 XBRL 再转回 JSON；给出 .ofd、.pdf 或 .zip 文件时，输出接收、验签与提取 XBRL 的结果
 */
public class VoucherExample {

    public static void main(String[] args) {
        if (args.length == 0) {
            String json = "{\"fpdm\":\"044001900111\",\"fphm\":\"12345678\",\"kprq\":\"20240101\",\"mc1\":\"示例科技有限公司\","
                    + "\"nsrsbh1\":\"91440300MA5XXXXXX1\",\"hjje\":100.00,\"hjse\":6.00,\"jshjxx\":106.00}";
            AjaxResult xbrl = VoucherFileUtil.json2Xbrl(json, "inv_ord_issuer");
            print("json2Xbrl", xbrl);
            // The first step's data is cast to String and converted back, closing the round trip.
            print("xml2Json", VoucherFileUtil.xml2Json((String) xbrl.getData()));
            return;
        }
        String path = args[0];
        print("receiveVoucher", VoucherFileUtil.receiveVoucher(path));
        print("verificationSignature", VoucherFileUtil.verificationSignature(path));
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".ofd")) {
            print("extractXBRLFromOFD", VoucherFileUtil.extractXBRLFromOFD(path));
        } else if (lowerPath.endsWith(".pdf")) {
            print("extractXBRLFromPDF", VoucherFileUtil.extractXBRLFromPDF(path));
        } else if (lowerPath.endsWith(".zip")) {
            print("extractXBRLFromZIP", VoucherFileUtil.extractXBRLFromZIP(path));
        }
    }

    private static void print(String name, AjaxResult result) {
        System.out.println(name + ": " + JSON.toJSONString(result));
    }
}
