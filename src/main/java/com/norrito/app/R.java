package com.norrito.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int serving_count = 0x7f080009;
    public static int step_count = 0x7f08000b;
    public static int recipe_count = 0x7f080008;
  }

  public static final class drawable {
    private drawable() {}
    public static int profile_kitchen = 0x7f04001a;
    public static int ic_norrito = 0x7f04000c;
    public static int dish_broccoli = 0x7f040000;
    public static int dish_noodles = 0x7f040001;
    public static int dish_oats = 0x7f040002;
    public static int dish_pork = 0x7f040003;
    public static int dish_rice = 0x7f040004;
    public static int dish_tofu = 0x7f040005;
    public static int step_noodles_egg = 0x7f04001f;
    public static int step_broccoli_prep = 0x7f04001c;
    public static int step_noodles_prep = 0x7f040021;
    public static int step_pork_prep = 0x7f040026;
    public static int step_rice_chicken = 0x7f040028;
    public static int step_broccoli_blanch = 0x7f04001b;
    public static int step_broccoli_toss = 0x7f04001d;
    public static int step_noodles_cook = 0x7f04001e;
    public static int step_noodles_fry = 0x7f040020;
    public static int step_oats_egg = 0x7f040023;
    public static int step_pork_sear = 0x7f040027;
    public static int step_pork_finish = 0x7f040025;
    public static int step_rice_prep = 0x7f04002a;
    public static int step_rice_plate = 0x7f040029;
    public static int step_tofu_prep = 0x7f04002c;
    public static int step_tofu_sear = 0x7f04002d;
    public static int step_tofu_glaze = 0x7f04002b;
    public static int step_oats_cook = 0x7f040022;
    public static int step_oats_plate = 0x7f040024;
  }

  public static final class style {
    private style() {}
    public static int Theme_Norrito = 0x7f090005;
  }

  public static final class xml {
    private xml() {}
    public static int capture_paths = 0x7f0b0000;
    public static int data_extraction_rules = 0x7f0b0001;
    public static int full_backup_rules = 0x7f0b0002;
  }
}
