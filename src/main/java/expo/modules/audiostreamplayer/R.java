package expo.modules.audiostreamplayer;

public final class R {
    private R() {
    }
}
