package expo.modules.superstreet;

public final class R {
    private R() {
    }
}
