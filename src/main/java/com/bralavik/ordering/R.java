package com.bralavik.ordering;

public final class R {
    private R() {}
    
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034889;
        public static int purple_500 = 2131034872;
        public static int purple_700 = 2131034873;
        public static int teal_200 = 2131034886;
    }
    
    public static final class drawable {
        private drawable() {}
        public static int flag_cn = 2131165318;
        public static int flag_es = 2131165319;
        public static int ic_refresh_blue = 2131165337;
        public static int ic_settings_gear = 2131165339;
    }
    
    public static final class id {
        private id() {}
        public static int btnActivate = 2131230818;
        public static int btnBack = 2131230819;
        public static int btnBudget = 2131230820;
        public static int btnCart = 2131230821;
        public static int btnLangEs = 2131230822;
        public static int btnLangZh = 2131230823;
        public static int btnLogin = 2131230824;
        public static int btnLogout = 2131230825;
        public static int btnRefresh = 2131230826;
        public static int btnSave = 2131230827;
        public static int btnSearch = 2131230828;
        public static int btnSend = 2131230829;
        public static int btnServer = 2131230830;
        public static int btnSettings = 2131230831;
        public static int btnTest = 2131230832;
        public static int btnTransfer = 2131230833;
        public static int cardDesk = 2131230838;
        public static int categoryContainer = 2131230840;
        public static int cbBudgetPrintName2 = 2131230841;
        public static int cbBudgetPrintZeroPrice = 2131230842;
        public static int cbRememberPassword = 2131230843;
        public static int cbShowId = 2131230844;
        public static int cbShowImages = 2131230845;
        public static int cbShowName1 = 2131230846;
        public static int cbShowName2 = 2131230847;
        public static int etDb = 2131230925;
        public static int etHost = 2131230926;
        public static int etPassword = 2131230927;
        public static int etPrinterAddr = 2131230928;
        public static int etSearch = 2131230929;
        public static int etUser = 2131230930;
        public static int ivLogo = 2131230981;
        public static int lvCart = 2131230994;
        public static int lvProducts = 2131230995;
        public static int ratioHelper = 2131231114;
        public static int rb58mm = 2131231115;
        public static int rb80mm = 2131231116;
        public static int rbPrinterLan = 2131231117;
        public static int rbPrinterNone = 2131231118;
        public static int rbPrinterSunmi = 2131231119;
        public static int rgPaperWidth = 2131231123;
        public static int rgPrinterType = 2131231124;
        public static int rvDesks = 2131231131;
        public static int spinnerUsers = 2131231172;
        public static int tvAmount = 2131231243;
        public static int tvCartTitle = 2131231244;
        public static int tvDesc = 2131231245;
        public static int tvDeskInfo = 2131231246;
        public static int tvDeskNo = 2131231247;
        public static int tvDeskState = 2131231248;
        public static int tvDeviceIdLabel = 2131231249;
        public static int tvDeviceIdValue = 2131231250;
        public static int tvEmpty = 2131231251;
        public static int tvFooter = 2131231252;
        public static int tvHint = 2131231253;
        public static int tvLoginResult = 2131231254;
        public static int tvOpenTime = 2131231255;
        public static int tvPrinterAddrLabel = 2131231256;
        public static int tvResult = 2131231257;
        public static int tvStatus = 2131231258;
        public static int tvTitle = 2131231259;
        public static int tvTotal = 2131231260;
        public static int tvVersion = 2131231261;
        public static int tvVersionNew = 2131231262;
        public static int versionWrap = 2131231268;
        public static int viewStatusStrip = 2131231270;
        public static int zoneContainer = 2131231288;
    }
    
    public static final class layout {
        private layout() {}
        public static int activity_activation = 2131427356;
        public static int activity_cart = 2131427357;
        public static int activity_desk_hall = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_order = 2131427361;
        public static int activity_server_settings = 2131427362;
        public static int item_desk = 2131427381;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_BralavikOrdering = 2131755559;
    }
    
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
