package expo.modules.super3d;

public final class R {
    private R() {
    }
}
