package expo.modules.digitvasmartva;

public final class R {
  private R() {}
}
