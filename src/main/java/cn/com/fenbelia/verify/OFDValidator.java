/*
 * Thin adapter over the ofdrw validator that lets the project's SignedDataValidateContainer check
 * signature values. Callers build it from an OFDReader, set the container, call exeValidate, then
 * close it, which closes the wrapped validator.
 */
package cn.com.fenbelia.verify;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.ofdrw.reader.OFDReader;

/**
 * OFD电子签名验证器，验证流程交由 ofdrw-sign 完成，签名值由本项目的验证容器验证
 */
public class OFDValidator implements Closeable {

    private final org.ofdrw.sign.verify.OFDValidator validator;

    public OFDValidator(OFDReader reader) {
        this.validator = new org.ofdrw.sign.verify.OFDValidator(reader);
    }

    /**
     * 设置签名值验证容器
     *
     * @param container 验证容器
     */
    public void setValidator(SignedDataValidateContainer container) {
        // The method reference adapts container.validate to ofdrw's validator interface, so its
        // signature must stay compatible with that interface.
        validator.setValidator(container::validate);
    }

    /**
     * 执行验证，验证不通过时抛出异常
     *
     * @throws IOException              读取文件错误
     * @throws GeneralSecurityException 验签错误
     */
    public void exeValidate() throws IOException, GeneralSecurityException {
        validator.exeValidate();
    }

    @Override
    public void close() throws IOException {
        validator.close();
    }
}
