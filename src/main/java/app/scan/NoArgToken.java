/*
 * A single static Token; the byte argument is ignored.
 */
package app.scan;

public final class NoArgToken {
  public static final Token token = new Token((byte) 0);

  public static final class Token {
    private Token() {}

    public Token(byte marker) {
      this();
    }
  }
}
