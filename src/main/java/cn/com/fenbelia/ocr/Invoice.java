/*
 * Holds one invoice's fields as strings and BigDecimal amounts behind plain getters and setters,
 * with no validation, trimming or cross-field checks. Fastjson serializes it. By fastjson's
 * default a null field is left out of the JSON, but fpdm and jym are annotated so they are always
 * written, as an empty string when null.
 */
package cn.com.fenbelia.ocr;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;

public class Invoice {
    /**
     * Without a serialization annotation, this and every other unannotated field is omitted from
     * fastjson output while it is null.
     */
    private String fplx;
    private String title;
    private String jqbh;
    // 序列化时需要包含fpdm字段，即使为空字符串
    @JSONField(serialzeFeatures = {SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty})
    private String fpdm;
    /**
     * Unlike fpdm, fphm has no annotation, so a null fphm disappears from the JSON instead of
     * appearing as an empty string.
     */
    private String fphm;
    /**
     * A second fpdm/fphm pair; neither field is annotated, and nothing ties its values to the
     * first pair.
     */
    private String fpdm2;
    private String fphm2;
    private String kprq;
    // 序列化时需要包含jym字段，即使为空字符串
    @JSONField(serialzeFeatures = {SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty})
    private String jym;
    /**
     * These four fields with suffix 1 mirror the four with suffix 2 below. The two groups are
     * stored independently, and nothing copies or compares them.
     */
    private String mc1;
    private String nsrsbh1;
    private String dzdh1;
    private String khhjzh1;
    private String mmq;
    /**
     * Amounts are BigDecimal, so values keep their exact decimal digits and scale as set. For
     * example, 100.10 stays 100.10 and is not turned into a binary double.
     */
    private BigDecimal hjje;
    private BigDecimal hjse;
    /**
     * jshjdx is a String while jshjxx is a BigDecimal. Setting one never updates or checks the
     * other.
     */
    private String jshjdx;
    private BigDecimal jshjxx;
    /**
     * Second party group, parallel to mc1 through khhjzh1.
     */
    private String mc2;
    private String nsrsbh2;
    private String dzdh2;
    private String khhjzh2;
    /**
     * Three free-text strings, stored exactly as given.
     */
    private String skr;
    private String fh;
    private String kpr;

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }

    /**
     * Returns the stored value as is. The empty-string substitution happens only when fastjson
     * writes JSON, so a never-set fpdm is still null here. A round trip through JSON and back
     * gives "" rather than null.
     */
    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    /**
     * As with getFpdm, a null jym stays null here even though it is written as "".
     */
    public String getJym() {
        return jym;
    }

    public void setJym(String jym) {
        this.jym = jym;
    }

    public String getMc1() {
        return mc1;
    }

    public void setMc1(String mc1) {
        this.mc1 = mc1;
    }

    public String getNsrsbh1() {
        return nsrsbh1;
    }

    public void setNsrsbh1(String nsrsbh1) {
        this.nsrsbh1 = nsrsbh1;
    }

    public String getDzdh1() {
        return dzdh1;
    }

    public void setDzdh1(String dzdh1) {
        this.dzdh1 = dzdh1;
    }

    public String getKhhjzh1() {
        return khhjzh1;
    }

    public void setKhhjzh1(String khhjzh1) {
        this.khhjzh1 = khhjzh1;
    }

    public String getMmq() {
        return mmq;
    }

    public void setMmq(String mmq) {
        this.mmq = mmq;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public String getJshjdx() {
        return jshjdx;
    }

    public void setJshjdx(String jshjdx) {
        this.jshjdx = jshjdx;
    }

    public BigDecimal getJshjxx() {
        return jshjxx;
    }

    public void setJshjxx(BigDecimal jshjxx) {
        this.jshjxx = jshjxx;
    }

    public String getMc2() {
        return mc2;
    }

    public void setMc2(String mc2) {
        this.mc2 = mc2;
    }

    public String getNsrsbh2() {
        return nsrsbh2;
    }

    public void setNsrsbh2(String nsrsbh2) {
        this.nsrsbh2 = nsrsbh2;
    }

    public String getDzdh2() {
        return dzdh2;
    }

    public void setDzdh2(String dzdh2) {
        this.dzdh2 = dzdh2;
    }

    public String getKhhjzh2() {
        return khhjzh2;
    }

    public void setKhhjzh2(String khhjzh2) {
        this.khhjzh2 = khhjzh2;
    }

    public String getSkr() {
        return skr;
    }

    public void setSkr(String skr) {
        this.skr = skr;
    }

    public String getFh() {
        return fh;
    }

    public void setFh(String fh) {
        this.fh = fh;
    }

    public String getKpr() {
        return kpr;
    }

    public void setKpr(String kpr) {
        this.kpr = kpr;
    }

    public String getFpdm2() {
        return fpdm2;
    }

    public void setFpdm2(String fpdm2) {
        this.fpdm2 = fpdm2;
    }

    public String getFphm2() {
        return fphm2;
    }

    public void setFphm2(String fphm2) {
        this.fphm2 = fphm2;
    }
}
