/*
 * Result of an XBRL extraction: the extracted file's bare name and its absolute path, both taken
 * from one File by FileTool.toVoucherFileInfo.
 */
package api.info;

/**
 * 提取出的 XBRL 文件：文件名与绝对路径
 */
public class VoucherFileInfo {
    /**文件名**/
    private String fileName;
    /**文件绝对路径**/
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
