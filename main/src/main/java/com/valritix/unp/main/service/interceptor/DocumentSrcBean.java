package com.valritix.unp.main.service.interceptor;

/**
 * Исходный текст подписанного документа запроса (UTF-8) и его форма с подписью XAdES-T.
 */
public class DocumentSrcBean {

    private byte[] src;

    private byte[] srcT;

    public byte[] getSrc() {
        return src;
    }

    public void setSrc(byte[] src) {
        this.src = src;
    }

    public byte[] getSrcT() {
        return srcT;
    }

    public void setSrcT(byte[] srcT) {
        this.srcT = srcT;
    }
}
