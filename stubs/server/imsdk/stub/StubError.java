// Part of the stand-in for the IM server that can't be had (see IMStubServer).
package imsdk.stub;

/** A command failed; the reply body becomes {"errno":code}. code is never 0. */
public final class StubError extends Exception {
    private static final long serialVersionUID = 1L;

    public final int code;

    public StubError(int code) {
        super("errno " + code);
        this.code = code == 0 ? 1 : code;
    }
}
