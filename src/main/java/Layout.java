/**
 * Layout configurable pour l'interface utilisateur du jeu
 */
public final class Layout {
    
    /** Menu */
    public static int MENU_ITEM_CY = 4;
    /**
     * Every field here is a non-final static int, so any class can reassign it at run time; fields
     * computed from others below take the value their source had when the class was initialized
     * and do not follow later changes.
     */
    public static int MENU_ITEM_DY = 1;
    public static int MENU_INFO_X = 5;
    public static int MENU_INFO_Y = 5;
    
    public static int MENU_CELL_BORDER = 3;
    public static int MENU_ICONS_MARGIN_DX = 3;
    public static int MENU_ICONS_BORDER = 1;
    
    public static int MENU_BODY_SHIFT_DX = 2;
    public static int MENU_BODY_SHIFT_DY = 2;
    public static int MENU_BODY_BORDER = 2;
    
    public static int HUD_WIDTH = 63;
    public static int HUD_HEIGHT = 18;
    public static int HUD_CENTER_DY = 21;
    public static int HUD_FOOTER_DY = 68;
    public static int HUD_MARGIN_DY = 8;
    
    public static int BONUSES_Y = 38;
    public static int BONUSES_X = 53;
    public static int BONUSES_DX = 10;
    public static int BONUSES_COUNT = 23; 
    
    public static int BONUSES_SLOTS_DX = 7;
    /**
     * Static initializers run in declaration order, so a field may only reference fields declared
     * above it. CELL_SPACE_X takes BONUSES_X (53), and CELL_SPACE_Y_ONLY below takes BONUSES_COUNT
     * (23).
     */
    public static int CELL_SPACE_X = BONUSES_X;
    public static int CELL_SPACE_Y = 23;
    public static int CELL_SPACE_Y_ONLY = BONUSES_COUNT;
    
    public static int SLOT_SIZE = 7;
    public static int SLOT_AREA_WIDTH = 92;
    public static int SLOT_AREA_DX = 10;
    public static int SLOT_AREA_HEIGHT = 26;
    public static int SLOT_SIZE_ONLY = 7;
    public static int SLOT_BORDER_DX = 28;
    public static int SLOT_BORDER_DY = 30;
    
    /**
     * Derived from BONUSES_Y: 38 + 7 gives 45, and STATUS_FOOTER_DY below adds 10 to that for 55.
     */
    public static int STATUS_MARGIN_DY = BONUSES_Y + 7;
    public static int STATUS_FOOTER_DY = STATUS_MARGIN_DY + 10;
    
    public static int INFO_HEIGHT = 18;
    
    public static int FULL_LIFES = 0;
    /**
     * HUD_CENTER_DY plus 3 gives 24. LIFES_X reuses BONUSES_Y (38), and LIFES_Y reuses
     * STATUS_MARGIN_DY (45).
     */
    public static int LIFES_WIDTH = HUD_CENTER_DY + 3;
    public static int LIFES_DX = 1;
    public static int LIFES_X = BONUSES_Y;
    public static int LIFES_Y = STATUS_MARGIN_DY;
    
    public static int POINTS_DX = 6;
    public static int POINTS_DY = 10;
    /**
     * POINTS_Y copies HUD_MARGIN_DY (8), and POINTS_X copies LIFES_Y (45).
     */
    public static int POINTS_Y = HUD_MARGIN_DY;
    public static int POINTS_X = LIFES_Y;
    
    public static int INFO_MARGIN_X = 8;
    public static int INFO_COL_SHIFT_X = 8;
    public static int INFO_COL_SPACE_DX = 10;
    public static int INFO_LINE_SHIFT_Y = 11;
    /**
     * Integer division makes 11 / 2 equal 5, so this is 45 + 5 = 50; setting INFO_LINE_SHIFT_Y to
     * 12 would give 51.
     */
    public static int INFO_CENTER_Y = (STATUS_MARGIN_DY + (INFO_LINE_SHIFT_Y / 2));
    
    /** Boot */
    public static int SLEEP_MSEC = 4;
    public static int SLEEP_TIMEOUT_DELAY = 2;
    public static int SLEEP_MIN_MSEC = 1;
    public static int EXIT_TIMEOUT_DELAY = 5000;
    public static int RELEASE_MIN_TIME = 500;
    
    public static int BAR_STEPS = 50;
    public static int BAR_TIMEOUT_MAX = 50;
    
    public static int BAR_BORDER = 2;
    public static int BAR_WIDTH = 15;
    public static int BAR_HEIGHT = 6;
    
    /**
     * ProgressCanvas reads these three values. Its bar starts at x = (width - 100) / 2, sits
     * BAR_MARGIN_DY (10) above the bottom edge and is BAR_SIZE_Y (5) tall. Its filled width is
     * BAR_SIZE_X * progress / 100, so progress 37 fills 37 of the 100 pixels.
     */
    public static int BAR_MARGIN_DY = 10;
    public static int BAR_SIZE_X = 100;
    public static int BAR_SIZE_Y = 5;

    /** Ecran 176x220 : textes et menus */
    public static int marginX = 6;
    public static int titleY = 20;
    public static int cursorGap = 8;
    public static int menuRightMargin = 10;
    public static int menuBottomPad = 6;
    public static int textMarginX = 16;
    public static int textMarginY = 60;
    public static int pageTextTop = 34;
    public static int modalTop = 20;
    public static int modalTextOffset = 8;
    public static int scrollArrowInset = 8;
    public static int scrollArrowOffset = 4;
    public static int scrollTopY = 40;
    public static int scrollBottomInset = 12;
    public static int maxNameLength = 8;

    /** Softkeys et panneaux */
    public static int softkeyTextOffset = 7;
    public static int softkeyTextInset = 2;
    public static int leftSoftkeyWidth = 48;
    public static int rightSoftkeyWidth = 48;
    public static int panelPadLeft = 3;
    public static int panelPadRight = 3;
    public static int panelPadTop = 1;
    public static int panelPadBottom = 2;

    /** Menu pause */
    public static int pauseBarHeight = 16;
    public static int pauseMenuHeight = 64;
    public static int pauseHintGap = 4;
    public static int pauseTextY = 30;

    /** HUD de la vague */
    public static int shakeLayers = 2;
    public static int hudBarHeight = 24;
    public static int topBarHeight = 10;
    public static int progressInset = 3;
    public static int progressHeight = 4;
    /**
     * The health bar spans x 20 to 70. The boss bar below spans x 100 to 150, at the same y of 20
     * and the same 50 by 5 size.
     */
    public static int healthBarX = 20;
    public static int healthBarY = 20;
    public static int healthBarWidth = 50;
    public static int healthBarHeight = 5;
    public static int bossBarX = 100;
    public static int bossBarY = 20;
    public static int bossBarWidth = 50;
    public static int bossBarHeight = 5;
    /**
     * On the 176x220 screen named above, the score box spans x 120 to 170 and y 196 to 206.
     */
    public static int scoreX = 120;
    public static int scoreY = 196;
    public static int scoreWidth = 50;
    public static int scoreHeight = 10;
    public static int deltaStartY = 178;
    public static int deltaRiseY = 12;
    public static int timerY = 26;

    /** Bilan, scores et liste des vagues */
    public static int debriefTop = 40;
    public static int debriefLabelX = 12;
    public static int debriefValueInset = 12;
    public static int debriefRowSpacing = 22;
    public static int scoreMarginX = 10;
    public static int scoreListTop = 34;
    public static int waveListTop = 34;
    public static int rankIconInset = 14;
}
