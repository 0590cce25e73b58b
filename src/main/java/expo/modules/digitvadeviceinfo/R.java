package expo.modules.digitvadeviceinfo;

public final class R {
  private R() {}
}
