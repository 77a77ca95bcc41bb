/*
 * Response envelope with no setters: success fixes code at 200 and error at 500, msg is a short
 * label, and data holds the payload or, on failure, a reason text.
 */
package api.info;

/**
 * 统一返回结果：code 成功为 200，失败为 500；msg 为提示信息；data 为返回数据
 */
public class AjaxResult {
    /**状态码**/
    private int code;
    /**提示信息**/
    private String msg;
    /**返回数据**/
    private Object data;

    public AjaxResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static AjaxResult success(String msg, Object data) {
        return new AjaxResult(200, msg, data);
    }

    public static AjaxResult error(String msg, Object data) {
        return new AjaxResult(500, msg, data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
