public final class HttpStatusException extends Exception
{
  /** 0: an answer parsed from the server's text; 1: an HTTP status the server answered with. */
  public final int kind;
  /**
   * The tests expect -1 when the server's text starts with no number.
   */
  public final int code;

  public HttpStatusException (int kind, int code, String description)
  {
    super (description);
    this.kind = kind;
    this.code = code;
  }
}
