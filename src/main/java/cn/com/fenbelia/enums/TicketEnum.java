/*
 * Lists ticket kinds, each constant pairing a key with a config id that the getters return. The
 * first seven issuer constants carry a key different from their config id; in the other ten
 * constants the two strings are equal.
 */
package cn.com.fenbelia.enums;

public enum TicketEnum {

    INV_ORD_ISSUER("增值税电子普通发票", "inv_ord_issuer"),
    INV_SPCL_ISSUER("增值税电子专用发票", "inv_spcl_issuer"),
    INV_TLF_ISSUER("收费公路通行费增值税电子普通发票", "inv_tlf_issuer"),
    RAI_ISSUER("rai:ElectronicInvoiceRailwayETicketNumber", "rai_issuer"),
    ATR_ISSUER("atr:ElectronicInvoiceAirTransportReceiptNumber", "atr_issuer"),
    NTREV_GPM_ISSUER("ntrev:EINVOICE_ID", "ntrev_gpm_issuer"),
    BKER_ISSUER("bker:IdentifyingCode", "bker_issuer"),
    BKRS("bkrs", "bkrs"),
    INV_ORD_RECEIVER("inv_ord_receiver", "inv_ord_receiver"),
    INV_SPCL_RECEIVER("inv_spcl_receiver", "inv_spcl_receiver"),
    INV_TLF_RECEIVER("inv_tlf_receiver", "inv_tlf_receiver"),
    RAI_RECEIVER("rai_receiver", "rai_receiver"),
    ATR_RECEIVER("atr_receiver", "atr_receiver"),
    NTREV_GPM_RECEIVER("ntrev_gpm_receiver", "ntrev_gpm_receiver"),
    BKER_RECEIVER("bker_receiver", "bker_receiver"),

    DIGITAL_ELECTRONIC("inv_dig_issuer", "inv_dig_issuer"),
    FINANCIAL_ELECTRONIC("inv_fin_issuer", "inv_fin_issuer"),

    ;

    /**
     * For the first three constants the key is a Chinese title and for the next four it is a
     * prefixed name containing a colon; everywhere else it repeats the config id.
     */
    private String key;

    private String configId;

    TicketEnum(String key, String configId) {
        this.key = key;
        this.configId = configId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the key for every user of
     * that constant for the rest of the run; setConfigId behaves the same way.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }
}
