/*
 * Unchecked request-context exception whose message fills MessageFormat placeholders like {0} with
 * the given args.
 */
package org.springframework.tsf.core.exception;

import java.text.MessageFormat;

/**
 * 请求上下文异常
 */
public class TsfContextException extends RuntimeException {

    public TsfContextException(String messageFmt, Object ...args) {
        super(new MessageFormat(messageFmt).format(args));
    }
}
