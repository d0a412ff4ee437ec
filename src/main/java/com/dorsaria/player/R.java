package com.dorsaria.player;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
    }

    public static final class style {
        public static final int AdventureTheme = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int edition = 0x7f030001;
        public static final int hero_title = 0x7f030002;
        public static final int hero_body = 0x7f030003;
        public static final int native_badge = 0x7f030004;
        public static final int ready = 0x7f030005;
        public static final int needs_download = 0x7f030006;
        public static final int play = 0x7f030007;
        public static final int download_play = 0x7f030008;
        public static final int continue_save = 0x7f030009;
        public static final int help = 0x7f03000b;
        public static final int import_files = 0x7f03000a;
        public static final int settings = 0x7f03000c;
        public static final int mode = 0x7f03000d;
        public static final int optimized = 0x7f03000e;
        public static final int original = 0x7f03000f;
        public static final int mode_note = 0x7f030010;
        public static final int quality = 0x7f030011;
        public static final int quality_note = 0x7f030014;
        public static final int pixels = 0x7f030013;
        public static final int hd = 0x7f030012;
        public static final int language = 0x7f030015;
        public static final int language_note = 0x7f030016;
        public static final int zh = 0x7f030017;
        public static final int en = 0x7f030018;
        public static final int pause = 0x7f030019;
        public static final int resume = 0x7f03001a;
        public static final int paused = 0x7f03001b;
        public static final int save = 0x7f03001c;
        public static final int load = 0x7f03001d;
        public static final int heal = 0x7f03001e;
        public static final int more = 0x7f03001f;
        public static final int restart = 0x7f030020;
        public static final int home = 0x7f030021;
        public static final int cancel = 0x7f030022;
        public static final int ok = 0x7f030023;
        public static final int load_title = 0x7f030024;
        public static final int load_note = 0x7f030025;
        public static final int no_save = 0x7f030026;
        public static final int restart_title = 0x7f030027;
        public static final int unsaved_note = 0x7f030028;
        public static final int home_title = 0x7f030029;
        public static final int importing = 0x7f03002b;
        public static final int preparing = 0x7f03002a;
        public static final int load_failed = 0x7f03002c;
        public static final int retry_note = 0x7f03002d;
        public static final int unreadable = 0x7f03002e;
        public static final int finished = 0x7f03002f;
        public static final int stopping = 0x7f030030;
        public static final int resume_first = 0x7f030031;
        public static final int save_ok = 0x7f030032;
        public static final int save_failed = 0x7f030033;
        public static final int load_ok = 0x7f030034;
        public static final int heal_ok = 0x7f030035;
        public static final int boss_unsupported = 0x7f030036;
        public static final int menu = 0x7f03003d;
        public static final int yes = 0x7f03003e;
        public static final int touch_hint = 0x7f03003f;
        public static final int help_title = 0x7f030040;
        public static final int help_body = 0x7f030041;
        public static final int footer = 0x7f030042;
        public static final int classic_picture = 0x7f030043;
        public static final int classic_only = 0x7f030044;
        public static final int classic_hint = 0x7f030046;
        public static final int directions = 0x7f030045;
        public static final int extra_life = 0x7f030047;
        public static final int life_added = 0x7f030048;
        public static final int life_limit = 0x7f030049;
        public static final int score = 0x7f03004a;
        public static final int food = 0x7f03004b;
        public static final int lives = 0x7f03004d;
        public static final int time = 0x7f03004e;
        public static final int energy = 0x7f03004c;
        public static final int get_ready = 0x7f03004f;
        public static final int not_enough_food = 0x7f030050;
        public static final int loading_title = 0x7f030051;
        public static final int loading_level = 0x7f030052;
        public static final int level_complete = 0x7f030053;
        public static final int bonus = 0x7f030054;
        public static final int game_over = 0x7f030055;
        public static final int well_done = 0x7f030056;
        public static final int switch_original = 0x7f030057;
        public static final int switch_optimized = 0x7f030058;
        public static final int switch_restart = 0x7f030059;
        public static final int switch_note = 0x7f03005a;
        public static final int downloading = 0x7f03005c;
        public static final int network_unavailable = 0x7f03005b;
        public static final int cloud_save_failed = 0x7f03005e;
        public static final int cloud_saves = 0x7f03005d;
        public static final int attack = 0x7f03003b;
        public static final int jump = 0x7f03003a;
        public static final int confirm = 0x7f03003c;
        public static final int buttons_accessibility = 0x7f030039;
        public static final int stick = 0x7f030037;
        public static final int stick_accessibility = 0x7f030038;
    }
}
