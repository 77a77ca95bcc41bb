/*
 * Holds a voucher type string together with the QR code details for one received voucher, through
 * plain getters and setters that do no checks.
 */
package api.info;

public class VoucherReceiveInfo {
    /**查验得到的二维码信息**/
    private String voucherType;
    private QRCodeInfo qrCodeInfo;

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public QRCodeInfo getQrCodeInfo() {
        return qrCodeInfo;
    }

    public void setQrCodeInfo(QRCodeInfo qrCodeInfo) {
        this.qrCodeInfo = qrCodeInfo;
    }
}
