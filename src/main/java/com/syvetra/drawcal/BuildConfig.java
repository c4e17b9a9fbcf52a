package com.syvetra.drawcal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
