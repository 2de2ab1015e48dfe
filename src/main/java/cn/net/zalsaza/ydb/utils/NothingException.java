/*
 * An IOException subclass carrying only a message, with serialVersionUID fixed at 1.
 */
package cn.net.zalsaza.ydb.utils;

import java.io.IOException;

/**
 * IOException unavailable
 *
 */
public class NothingException extends IOException {

  private static final long serialVersionUID = 1L;

  public NothingException(String message) {
    super(message);
  }

}
