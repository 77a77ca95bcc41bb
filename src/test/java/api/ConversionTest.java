/*
 * Round-trip tests for the JSON/XBRL conversions through VoucherFileUtil, whose AjaxResult must
 * carry code 200 with the converted value in data; the xbrl and json helpers fail with the data
 * text as message otherwise. The tests cover escaping, empty fields, ticket recognition and the
 * error texts.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.info.AjaxResult;

import cn.com.fenbelia.enums.TicketEnum;
import cn.com.fenbelia.ocr.Invoice;
import cn.com.fenbelia.tools.PatternTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class ConversionTest {

    private static String invoiceJson() {
        Invoice invoice = new Invoice();
        invoice.setFpdm("044001900111");
        invoice.setFphm("12345678");
        invoice.setKprq("20240101");
        invoice.setJqbh("499099");
        // The characters & < > must appear escaped in the XBRL and come back unescaped in the
        // JSON.
        invoice.setMc1("甲&乙<公司>");
        invoice.setNsrsbh1("91440300MA5XXXXXX1");
        invoice.setHjje(new BigDecimal("100.00"));
        invoice.setHjse(new BigDecimal("6.00"));
        invoice.setJshjxx(new BigDecimal("106.00"));
        return JSON.toJSONString(invoice);
    }

    private static String xbrl(String json, String configId) {
        AjaxResult result = VoucherFileUtil.json2Xbrl(json, configId);
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        return (String) result.getData();
    }

    private static JSONObject json(AjaxResult result) {
        assertEquals(200, result.getCode(), String.valueOf(result.getData()));
        return (JSONObject) result.getData();
    }

    @Test
    void invoiceRoundTrip() {
        String xbrl = xbrl(invoiceJson(), "inv_ord_issuer");
        assertTrue(xbrl.contains("甲&amp;乙&lt;公司&gt;"));
        JSONObject json = json(VoucherFileUtil.xml2Json(xbrl));
        assertEquals("甲&乙<公司>", json.getString("mc1"));
        assertEquals("100.00", json.getString("hjje"));
        // jym and mc2 are never set, so fastjson leaves them out of the JSON; json2Xbrl fills the
        // template with empty text, and xml2Json reads that back as "".
        assertEquals("", json.getString("jym"));
        assertEquals("", json.getString("mc2"));
    }

    @Test
    void otherTicketRoundTrip() {
        String value = "{\"number\":\"E1234\",\"date\":\"2024-01-01\",\"buyer\":\"张三\",\"seller\":\"铁路局\",\"amount\":\"88.50\"}";
        assertEquals(JSON.parseObject(value), json(VoucherFileUtil.xml2Json(xbrl(value, "rai_issuer"))));
    }

    @Test
    void everyTemplateIsRecognizedAsItself() {
        for (TicketEnum ticket : TicketEnum.values()) {
            // Holding both fphm and number gives templates of either field style a non-empty
            // value; for every ticket, the type-driven and auto-detected conversions must agree.
            String xbrl = xbrl("{\"fphm\":\"1\",\"number\":\"1\"}", ticket.getConfigId());
            assertEquals(json(VoucherFileUtil.xml2Json(xbrl, ticket.getConfigId())), json(VoucherFileUtil.xml2Json(xbrl)), ticket.getConfigId());
        }
    }

    @Test
    void tollAndOrdinaryInvoicesApart() {
        // The toll template maps jqbh while the ordinary one has no jqbh element, so these pass
        // only if detection tells the two apart.
        assertEquals("499099", json(VoucherFileUtil.xml2Json(xbrl(invoiceJson(), "inv_tlf_issuer"))).getString("jqbh"));
        assertNull(json(VoucherFileUtil.xml2Json(xbrl(invoiceJson(), "inv_ord_issuer"))).get("jqbh"));
    }

    @Test
    void conversionErrors() {
        AjaxResult mismatch = VoucherFileUtil.xml2Json(xbrl(invoiceJson(), "inv_ord_issuer"), "rai_issuer");
        assertEquals("XBRL内容与票据类型不匹配", mismatch.getData());
        // One root is not named xbrl and the prefixed root carries no ticket keyword, so both
        // yield the same error.
        assertEquals("不是标准的XBRL", VoucherFileUtil.xml2Json("<invoice>增值税电子普通发票</invoice>").getData());
        assertEquals("不是标准的XBRL", VoucherFileUtil.xml2Json("<xbrli:xbrl xmlns:xbrli=\"x\"/>").getData());
        assertEquals(500, VoucherFileUtil.json2Xbrl("{}", "unknown").getCode());
        // An unknown configId fails before any template path is built from it.
        assertEquals(500, VoucherFileUtil.xml2Json("<xbrl/>", "../unknown").getCode());
    }

    @Test
    void fieldExpressions() {
        // An empty expression gives an empty list, but text without any expression gives null.
        assertEquals(0, PatternTool.getFiledExpList("${}").size());
        assertNull(PatternTool.getFiledExpList("no field"));
    }
}
