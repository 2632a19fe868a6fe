package com.torsazo.betterandroid.system.extension;

public final class R {
  private R() {
  }
}
