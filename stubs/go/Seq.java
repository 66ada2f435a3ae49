// Stand-in for the gomobile runtime: loading it loads the native library "gojni", which here is the
// C stand-in stubs/gojni.c built during the build.
package go;

public abstract class Seq {
    public static void touch() {
        System.loadLibrary("gojni");
    }
}
