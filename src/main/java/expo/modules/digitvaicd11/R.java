package expo.modules.digitvaicd11;

public final class R {
  private R() {}
}
