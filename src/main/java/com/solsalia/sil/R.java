package com.solsalia.sil;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034165;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int sil_ic_add = 2131165296;
        public static int sil_ic_back_profile = 2131165297;
        public static int sil_ic_bold_story = 2131165298;
        public static int sil_ic_call = 2131165299;
        public static int sil_ic_camera = 2131165300;
        public static int sil_ic_chat = 2131165301;
        public static int sil_ic_check_profile = 2131165302;
        public static int sil_ic_close_profile = 2131165303;
        public static int sil_ic_contact_add = 2131165304;
        public static int sil_ic_copy = 2131165305;
        public static int sil_ic_crop_story = 2131165306;
        public static int sil_ic_delete_story = 2131165307;
        public static int sil_ic_devices_profile = 2131165308;
        public static int sil_ic_document_shared = 2131165309;
        public static int sil_ic_edit = 2131165310;
        public static int sil_ic_end_call = 2131165311;
        public static int sil_ic_eye_profile = 2131165312;
        public static int sil_ic_groups = 2131165313;
        public static int sil_ic_heart_story = 2131165314;
        public static int sil_ic_lock_profile = 2131165315;
        public static int sil_ic_media_story = 2131165316;
        public static int sil_ic_message_profile = 2131165317;
        public static int sil_ic_mic_call = 2131165318;
        public static int sil_ic_palette_story = 2131165319;
        public static int sil_ic_person = 2131165320;
        public static int sil_ic_person_add_story = 2131165321;
        public static int sil_ic_person_check_story = 2131165322;
        public static int sil_ic_play_profile = 2131165323;
        public static int sil_ic_settings = 2131165324;
        public static int sil_ic_shared_profile = 2131165325;
        public static int sil_ic_speaker_call = 2131165326;
        public static int sil_ic_stories = 2131165327;
        public static int sil_ic_text_direction_story = 2131165328;
        public static int sil_ic_text_story = 2131165329;
        public static int sil_ic_video_call = 2131165330;
        public static int sil_ic_video_trim_story = 2131165331;
        public static int sil_launch_screen = 2131165332;
        public static int sil_launcher_foreground = 2131165333;
        public static int splash = 2131165334;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
        public static int asset_statements = 2131558431;
        public static int custom_url_scheme = 2131558442;
        public static int package_name = 2131558516;
        public static int title_activity_main = 2131558529;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
    }
}
