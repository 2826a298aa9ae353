package com.eldevan.usbmirror;

public final class R {
  private R() {}
}
