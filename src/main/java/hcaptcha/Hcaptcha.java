/*
 * Wraps the native getCaptcha; loading the class runs Seq.touch and then _init before any call.
 */
package hcaptcha;

import go.Seq;

public abstract class Hcaptcha {
    static {
        Seq.touch();
        _init();
    }

    private static native void _init();

    public static native String getCaptcha(String challenge);

}
