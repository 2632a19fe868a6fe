package com.torsazo.betterandroid.ui.extension;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int animated = 2130968633;

    public static int consumed = 2130968873;

    public static int fitsBottomInsets = 2130969050;

    public static int fitsLeftInsets = 2130969051;

    public static int fitsRightInsets = 2130969052;

    public static int fitsTopInsets = 2130969053;

    public static int windowInsetsType = 2130969801;

    private attr() {
    }
  }

  public static final class id {
    public static int captionBar = 2131296369;

    public static int displayCutout = 2131296417;

    public static int ime = 2131296481;

    public static int mandatorySystemGestures = 2131296504;

    public static int navigationBars = 2131296567;

    public static int safeContent = 2131296646;

    public static int safeDrawing = 2131296647;

    public static int safeDrawingIgnoringIme = 2131296648;

    public static int safeGestures = 2131296649;

    public static int statusBars = 2131296720;

    public static int systemBars = 2131296765;

    public static int systemGestures = 2131296766;

    public static int tag_better_android_insets_padding_applied = 2131296772;

    public static int tag_better_android_insets_padding_baseline = 2131296773;

    public static int tag_better_android_tooltip_text_compat = 2131296774;

    public static int tappableElement = 2131296786;

    public static int waterFall = 2131296860;

    private id() {
    }
  }

  public static final class styleable {
    public static int[] WindowInsetsLayout = {2130968633, 2130968873, 2130969050, 2130969051, 2130969052,
        2130969053, 2130969801};

    public static int WindowInsetsLayout_animated;

    public static int WindowInsetsLayout_consumed = 1;

    public static int WindowInsetsLayout_fitsBottomInsets = 2;

    public static int WindowInsetsLayout_fitsLeftInsets = 3;

    public static int WindowInsetsLayout_fitsRightInsets = 4;

    public static int WindowInsetsLayout_fitsTopInsets = 5;

    public static int WindowInsetsLayout_windowInsetsType = 6;

    private styleable() {
    }
  }
}
