/*
 * Carries one verification outcome: a success flag plus a text that Err fills with the given
 * description and OK sets to an empty string.
 */
package cn.com.fenbelia.gm.sm2strut;

public class VerifyInfo {
    public boolean result;
    public String hit;

    public VerifyInfo(boolean result, String hit) {
        this.result = result;
        this.hit = hit;
    }

    public static VerifyInfo Err(String errDesp) {
        return new VerifyInfo(false, errDesp);
    }

    public static VerifyInfo OK() {
        return new VerifyInfo(true, "");
    }
}
