/*
 * Immutable outcome of an OAID init or fetch, built only through its Builder because the
 * constructor is private.
 */
package com.tapsdk.tapad.task.oaid;

/** What an OAID init or fetch ended with: code 0 is success. */
public class OaidResult {
  private final int code;
  private final String message;

  private OaidResult(Builder builder) {
    code = builder.code;
    message = builder.message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public static class Builder {
    /**
     * Defaults to 0, so a Builder whose setCode is never called builds a success result; the
     * message defaults to "".
     */
    private int code;
    private String message = "";

    public Builder setCode(int code) {
      this.code = code;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public OaidResult build() {
      return new OaidResult(this);
    }
  }
}
