package expo.modules.superhaptics;

public final class R {
    private R() {
    }
}
