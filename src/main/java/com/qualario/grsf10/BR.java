/*
 * Data-binding constant holder whose only field, _all, is zero.
 */
package com.qualario.grsf10;

public class BR {
  public static final int _all = 0;
}
