/*
 * Plain holder for the comma-separated items of a ticket QR code, with a getter and setter per
 * field and no logic. Which fields get set depends on the QR layout. Fastjson output of this
 * class, as the tests use it, leaves null fields out and lists keys alphabetically.
 */
package api.info;

/**
 * 票据二维码中的信息，由 QRCodeTool.getQRCodeInfo 填写；未识别的字段为 null
 */
public class QRCodeInfo {
    /**税务机关**/
    private String taxBureau;
    /**票种**/
    private String kind;
    /**发票代码**/
    private String code;
    /**发票号码**/
    private String number;
    /**金额**/
    private String fee;
    /**开票日期**/
    private String date;
    /**校验码**/
    private String checkCode;
    /**密文信息**/
    private String confidentialInformation;

    public String getTaxBureau() {
        return taxBureau;
    }

    /**
     * Takes the first QR item in layouts that carry one; the tests show a short code in one layout
     * and a full bureau name in another.
     */
    public void setTaxBureau(String taxBureau) {
        this.taxBureau = taxBureau;
    }

    public String getKind() {
        return kind;
    }

    /**
     * In the CZ-EI layout this holds the prefixed first item itself.
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getConfidentialInformation() {
        return confidentialInformation;
    }

    public void setConfidentialInformation(String confidentialInformation) {
        this.confidentialInformation = confidentialInformation;
    }
}
