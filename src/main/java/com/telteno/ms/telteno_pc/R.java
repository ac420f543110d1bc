package com.telteno.ms.telteno_pc;

public final class R {

  public static final class anim {
  }

  public static final class array {
  }

  public static final class attr {
  }

  public static final class bool {
  }

  public static final class color {
  }

  public static final class dimen {
  }

  public static final class drawable {
  }

  public static final class id {
  }

  public static final class integer {
  }

  public static final class layout {
  }

  public static final class menu {
  }

  public static final class mipmap {
  }

  public static final class plurals {
  }

  public static final class raw {
  }

  public static final class string {
  }

  public static final class style {
  }

  public static final class styleable {

    public static final int[] FsDividerStyle = { 0x01010034, 0x7f030001, 0x7f030018, 0x7f03001f, 0x7f030030, 0x7f030031 };

    public static final int[] FsExpandableNotification = { 0x7f03002d };

    public static final int[] FsPreference = { 0x7f030006, 0x7f030007, 0x7f030008 };

    public static final int[] FsTextViewWithColorAttrs = { 0x0101014f, 0x7f030018, 0x7f03002c, 0x7f030030, 0x7f030031 };

    public static final int[] FsPreferenceIarNoDivider = { 0x7f030032, 0x7f030033, 0x7f030034 };

    public static final int[] FsView = { 0x01010034, 0x7f030018, 0x7f03001f, 0x7f030030, 0x7f030031, 0x7f030035, 0x7f030039 };

    public static final int[] FsPreferenceIarWithDivider = { 0x7f03001a, 0x7f03001b, 0x7f03001c };

    public static final int[] FsButtonArea = { 0x7f030028, 0x7f030029, 0x7f03002a, 0x7f03002b };
  }

  public static final class xml {
  }
}
