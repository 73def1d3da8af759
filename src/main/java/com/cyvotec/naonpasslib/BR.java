package com.cyvotec.naonpasslib;

/**
 * Ids of the binding variables of this library's layouts.
 */
public class BR {
  public static final int _all = 0;

  public static final int fragment = 1;

  public static final int viewmodel = 2;
}
