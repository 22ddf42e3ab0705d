// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

/**
 * An EGL context shared by capturers, codecs and renderers; the stand-in draws nothing, so it
 * holds no display or surface.
 */
public class EglBase {

    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    /**
     * Nothing is held, so nothing is freed.
     */
    public void release() {
    }
}
