/*
 * Unchecked exception carrying a numeric error code, an optional cause and a sub-code;
 * constructors without a cause leave it null, and those without a sub-code set -1.
 */
package com.elrivan.MkII.VM;

public class VMException extends RuntimeException {
    public int code;
    public Throwable cause;
    public int subCode;

    public VMException(int c) {
        this.code = c;
        this.cause = null;
        this.subCode = -1;
    }

    public VMException(int c, Throwable e) {
        this.code = c;
        this.cause = e;
        this.subCode = -1;
    }

    public VMException(int c, Throwable e, int sc) {
        this.code = c;
        this.cause = e;
        this.subCode = sc;
    }
}
