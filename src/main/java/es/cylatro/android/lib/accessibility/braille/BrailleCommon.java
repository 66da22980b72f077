/*
 * Holds only compile-time int and String constants, with no methods or instance state, shared by
 * the braille code in this package. The constants form separate groups: identifier strings for
 * device types and protocols, broadcast action strings, braille status values, presentation modes,
 * output positions, record kinds, control roles, state bit fields, braille grades, cursor blink
 * rates and engine command codes. Groups reuse the same small integers, so a value only has
 * meaning together with the group it was taken from. The state constants are bit fields meant to
 * be combined and masked, while every other int group is a plain enumeration.
 */
package es.cylatro.android.lib.accessibility.braille;

public class BrailleCommon {

	/*
	 * Device Types
	 */
	public static final String	DEVICETYPE_ID_BAUM_SUPERVARIO = "{C4B8E2E1-4C4B-4b99-8195-506CCB6634BA}";
	/**
	 * Each device-type constant holds its own brace-wrapped identifier string. A value read back
	 * from settings or an intent is a different String object, so it must be compared with equals
	 * rather than ==. A new device needs an identifier that no other device or protocol constant
	 * already uses.
	 */
	public static final String	DEVICETYPE_ID_BAUM_BRAILLIANT = "{2B1DE759-A9C0-434f-BC00-519CE0CF4B49}";
	public static final String	DEVICETYPE_ID_BAUM_PRONTO = "{55786806-C226-4904-91FE-B6305F748E96}";
	public static final String	DEVICETYPE_ID_BAUM_POCKETVARIO = "{45866D84-740C-4d22-96A0-AF5879064B73}";
	public static final String	DEVICETYPE_ID_EASYLINK = "{5A85AE2D-9E15-4f33-9A8C-35CA4B5F6E78}";
	public static final String	DEVICETYPE_ID_EASYLINK12 = "{15D68AA2-9795-40f4-9284-179257E7B0F9}";
	public static final String	DEVICETYPE_ID_VARIOCONNECT12 = "{78F6372D-805D-496b-8AAF-147E3350F89B}";
	public static final String	DEVICETYPE_ID_EUROBRAILLE_ESYS12 = "{2DE41500-50B3-4fb9-B830-64E57C669DCA}";
	public static final String	DEVICETYPE_ID_EUROBRAILLE_ESYS40 = "{A02AB0B0-60C0-422e-9D2D-5D30EE940B9C}";
	public static final String	DEVICETYPE_ID_NBP_BRAILLE2GO = "{6EBAEE25-D0BB-47be-B456-5F116283715D}";
	public static final String	DEVICETYPE_ID_HANDYTECH_BRAILLE_WAVE = "{F077355D-2207-4d10-B3B6-AC88F6073F49}";
	public static final String	DEVICETYPE_ID_HANDYTECH_EASY_BRAILLE = "{254A568A-64BA-4a75-AFF6-8134E707EF59}";
	public static final String	DEVICETYPE_ID_HANDYTECH_ACTIVE_BRAILLE_40 = "{7CB2A5E7-68AE-4d64-88F7-8CAFE017DDF2}";
	public static final String	DEVICETYPE_ID_HANDYTECH_BRAILLE_STAR = "{B15C9CE4-633D-4244-9E77-FCB414FC9806}";
	public static final String	DEVICETYPE_ID_HANDYTECH_BASIC_BRAILLE_40 = "{86C6A5EB-2367-4357-A9F8-C0DEF9966A61}";
	public static final String	DEVICETYPE_ID_HANDYTECH_BRAILLINO = "{5B436206-DA16-4ab9-BEF9-91EDA9AA6A23}";
	public static final String	DEVICETYPE_ID_HIMS_BRAILLE_SENSE = "{96152087-0EF1-4132-AA4C-EA56F65B6B77}";
	public static final String	DEVICETYPE_ID_HIMS_BRAILLE_EDGE = "{0E97A96B-6BB5-4b90-A66D-8DA8B6C3CCDE}";
	public static final String	DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_mPOWER = "{59882127-F8C7-40e4-8BE7-E1EA4F1E2CF6}";
	public static final String	DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_PK = "{D86AA7DE-D0DA-4f44-91E2-526412615CE1}";
	public static final String	DEVICETYPE_ID_HUMANWWARE_BRAILLENOTE_CLASSIC = "{9C5552AC-3802-4b4f-8E20-898135F7CEBF}";
	public static final String	DEVICETYPE_ID_HUMANWWARE_BRAILLE_CONNECT = "{561E056E-D009-4032-97F0-BC5047628422}";
	public static final String	DEVICETYPE_ID_HUMANWARE_BRAILLIANT32 = "{5DFFACBE-20B8-49b7-8C1D-0EC69950A581}";
	public static final String	DEVICETYPE_ID_HUMANWARE_BRAILLIANT40 = "{181EEB7B-35A0-4f95-BE1A-354CFDD6D72C}";
	public static final String	DEVICETYPE_ID_HUMANWARE_BRAILLIANT80 = "{7E0DCBBA-2E20-430a-B5DE-6B24077B0B46}";
	public static final String	DEVICETYPE_ID_APH_REFRESHABRAILLE18 = "{516F03D9-DC72-4e5c-AE2A-EB164079CC07}";
	public static final String	DEVICETYPE_ID_SEIKA_BRAILLE_DISPLAY = "{29C8611C-0F12-451c-99E8-81EFC6DBF141}";
	public static final String	DEVICETYPE_ID_MINISEIKA_BRAILLE_DISPLAY = "{5D040AF8-D6D3-4946-9122-E76D7E1389FC}";
	public static final String	DEVICETYPE_ID_OPTELEC_ALVA_BC640 = "{87DE1596-4DD6-41df-BD0E-9187177CAD72}";
	public static final String	DEVICETYPE_ID_HUMANWARE_KEYMAESTRO = "{1C089D0E-9556-48d0-9070-FB0B0B553246}";
	public static final String	DEVICETYPE_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE_40 = "{F92A2A3E-79EA-48b6-916D-8F32DF67C7A2}";
	public static final String	DEVICETYPE_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE_14 = "{6A7C199F-12CF-46f9-9298-CEED00EF7C8D}";
	public static final String	DEVICETYPE_ID_ONCE_BLUETYPE_BRAILLE_KEYBOARD = "{51EE818E-129D-4cf2-AED3-A7E25A59C6B9}";


	/*
	 * Protocols
	 */
	public static final String PROTOCOL_ID_BAUM = "{A0435610-713A-402e-AEC9-40A4923C3285}";
	/**
	 * The protocol identifiers form a list separate from the device types. Nothing in this class
	 * pairs a device type with a protocol, and the two lists differ in length.
	 */
	public static final String PROTOCOL_ID_EASYLINK = "{DBB6968A-DE3E-4cc2-8B57-028911A61272}";
	public static final String PROTOCOL_ID_EASYLINK12 = "{5F6EC83A-812D-4711-A052-F02C2A2BB4D1}";
	public static final String PROTOCOL_ID_HANDYTECH = "{F27C678A-0A8A-4d68-8B5D-3A587ED29912}";
	public static final String PROTOCOL_ID_HUMANWARE_BRAILLENOTE = "{8A88AC3C-EFF1-4226-96E5-C461792C9389}";
	public static final String PROTOCOL_ID_HUMANWARE_BRAILLIANT40 = "{0C699A59-DCA6-4899-BB5C-C39E64CBBAB1}";
	public static final String PROTOCOL_ID_HUMANWARE_KEYMAESTRO = "{3E33E2B4-54C8-4547-9FA2-731280A449AE}";
	public static final String PROTOCOL_ID_HIMS = "{94B5CCC5-4BE5-4ed9-9956-F2E81F3265C2}";
	public static final String PROTOCOL_ID_EURO_BRAILE = "{660697D5-02E1-4480-8B13-49745EC84484}";
	public static final String PROTOCOL_ID_NBP_BRAILLE2GO = "{5E8D729F-F5E2-4b8d-AB87-2549B86108EF}";
	public static final String PROTOCOL_ID_SEIKA_BRAILLE_DISPLAY = "{FB9350CE-DD6A-4fae-A53C-AD680BDA59B1}";
	public static final String PROTOCOL_ID_OPTELEC_ALVA = "{8B1D6BED-8BC5-4364-8B2C-A9616EA655A8}";
	public static final String PROTOCOL_ID_FREEDOMSCIENTIFIC_FOCUS_BLUE = "{FF8BE6AA-59AA-4132-9ED9-DB83CFB65404}";
	public static final String PROTOCOL_ID_ONCE_BLUETYPE = "{536EBF6F-6A5B-46cf-AF19-3B1453D908B9}";

	
	/*
	 * Braille status broadcast and values
	 */
	public static final String BROADCAST_ACTION_BRAILLESTATUSCHANGE = "es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE";
	/**
	 * Status values run from 1 to 4 and leave 0 unused, so an int field that was never assigned,
	 * and so still holds 0, matches none of them.
	 */
	public static final int BRAILLE_STATUS_ENABLED = 1;
	public static final int BRAILLE_STATUS_ENABLING = 2;
	public static final int BRAILLE_STATUS_ENABLINGFAILED = 3;
	public static final int BRAILLE_STATUS_DISABLED = 4;
	
	
	
	/**
	 * Like the status-change action above, this value is the package name followed by the
	 * constant's own name, which keeps it apart from other broadcast actions on the device.
	 */
	public static final String BROADCAST_ACTION_MAFOCUS = "es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS";
	
	/*
	 * Presentation Modes
	 */
	public static final int MODE_STRUCTURED = 0;
	/**
	 * Only two presentation modes exist, and 0 (structured) is the value an unassigned int field
	 * already holds.
	 */
	public static final int MODE_SPEECHHISTORY = 1;
	

	/*
	 * Out Position
	 */
	public static final int OUTPOS_NONE = 0;
	/**
	 * Output positions are consecutive from 0 to 8, with OUTPOS_NONE at 0, so a new position takes
	 * 9.
	 */
	public static final int OUTPOS_START = 1;
	public static final int OUTPOS_MIDDLE = 2;
	public static final int OUTPOS_END = 3;
	public static final int OUTPOS_PAN = 4;
	public static final int OUTPOS_CURSOR = 5;
	public static final int OUTPOS_SPEECHMODE = 6;
	public static final int OUTPOS_TRANSIENTTEXT = 7;
	public static final int OUTPOS_SCROLLINGCURSOR = 8;
	
	/*
	 * Output Values
	 */
	public static final int RECORD_NONE = 0;		// Remove this record
	/**
	 * Record kinds are consecutive from 0 to 10, and RECORD_NONE (0) asks for removal instead of
	 * adding output.
	 */
	public static final int RECORD_CURSOR = 1;		// Pulsing cursor symbol
	public static final int RECORD_CLICKABLE = 2;	// Clickable indication
	public static final int RECORD_READONLY = 3;	// Read only indication
	public static final int RECORD_NOTABLE = 4;		// Notable indication
	public static final int RECORD_ROLEINDICATOR = 5;	// Role indicator record
	public static final int RECORD_ROLETEXT = 6;		// Role text string record
	public static final int RECORD_ROLEDATE = 7;		// Current date record
	public static final int RECORD_ROLETIME = 8;		// Current time record
	public static final int RECORD_8DOTCOMPUTERBRAILLE = 9; // Text to output using 8 dot braille pattern
	/**
	 * Following the rule below, the parameter "aBc" raises springs 1 and 3 and keeps spring 2
	 * lowered, because each letter's place in the alphabet picks the spring and its case picks
	 * raised or lowered.
	 */
	public static final int RECORD_BRAILLEDOTS = 10;		// Output text to display raised springs (the parameter should be
															// hex value in text, and output should be on for ascii chars 'a' - 'z' and off'
															// for ascii chars 'A' - 'Z'.  e.g. "efgh" would raise springs 5,6,7, and 8.
	
	
	
	/*
	 * Role
	 */
	public static final int ROLE_Unknown = 0;
	/**
	 * Roles 0 to 16 cover general controls, and ROLE_Unknown is 0, so a role that was never set
	 * reads as unknown.
	 */
	public static final int ROLE_EditBox = 1;
	public static final int ROLE_ListBox = 2;
	public static final int ROLE_Label = 3;
	public static final int ROLE_Checkbox = 4;
	public static final int ROLE_PushButton = 5;
	public static final int ROLE_RadioButton = 6;
	/**
	 * The sub-role states this refers to are STATE_CLOSED (0x2000) and STATE_PRESSED (0x6000),
	 * which sit in the STATE_OTHER nibble.
	 */
	public static final int ROLE_Groupbox = 7;// (this has sub-roles)
	public static final int ROLE_Combobox = 8;
	public static final int ROLE_Tab = 9;	// May have sub-role
	public static final int ROLE_Tree = 10;	// May have sub-role
	public static final int ROLE_ProgressBar = 11;	// May support value param
	public static final int ROLE_Menu = 12;		// May have sub-role
	public static final int ROLE_DateTimePick = 13;
	public static final int ROLE_Table = 14;
	public static final int ROLE_Password = 15;
	public static final int ROLE_Graphic = 16;

	// web page sub-roles
	public static final int ROLE_Web = 17;
	/**
	 * Web sub-roles take 17 to 23, directly after the general roles, and ROLE_FlashMsg follows at
	 * 24, so a new role takes 25.
	 */
	public static final int ROLE_WebLink = 18;
	public static final int ROLE_WebHeading1 = 19;
	public static final int ROLE_WebHeading2 = 20;
	public static final int ROLE_WebHeading3 = 21;
	public static final int ROLE_WebHeading4 = 22;
	public static final int ROLE_WebHeading5 = 23;
	public static final int ROLE_FlashMsg = 24;   


	/*
	 * State
	 */
	// Normal
	public static final int STATE_NORMAL = 0;
	
	// Check boxes/radio buttons
	public static final int STATE_CHECKED = 1;
	/**
	 * The checkbox states share the low nibble under STATE_ANYCHECKED. PARTIALLYCHECKED (3) has
	 * the same bits as CHECKED (1) and UNCHECKED (2) together, so a check state must be read as
	 * (state & STATE_ANYCHECKED) == value. A bit test with & would count a partly checked box as
	 * both checked and unchecked.
	 */
	public static final int STATE_PARTIALLYCHECKED = 3;
	public static final int STATE_UNCHECKED = 2;
	
	// Menus
	public static final int STATE_SUBMENU = 0x1000;
	/**
	 * STATE_OPENED (0x3000) has the same bits as STATE_SUBMENU (0x1000) and STATE_CLOSED (0x2000)
	 * together. The values in this nibble are therefore codes, compared as (state & STATE_OTHER)
	 * == value, and not independent flags.
	 */
	public static final int STATE_OPENED = 0x3000;
	
	// Groupbox sub-role states
	public static final int STATE_CLOSED = 0x2000;
	/**
	 * STATE_PRESSED (0x6000) also shares bits with STATE_CLOSED (0x2000) and STATE_EXPANDED
	 * (0x5000), so it too can only be told apart by equality after masking.
	 */
	public static final int STATE_PRESSED = 0x6000;
	
	// States masks
	public static final int STATE_ANYCHECKED = 15;
	/**
	 * The masks split a state into separate fields. For example, a checked, selected, disabled
	 * checkbox is 0x1 | 0x10 | 0x100 = 0x111. Then 0x111 & STATE_ANYCHECKED gives 1 (checked),
	 * 0x111 & STATE_ANYSELECTED gives 0x10 (selected), and 0x111 & STATE_DISABLED is non-zero.
	 */
	public static final int STATE_ANYSELECTED = 0xf0;
	/**
	 * STATE_DISABLED is a single bit outside every other mask, so it can be tested with & and
	 * combined freely with any check, selection or STATE_OTHER value.
	 */
	public static final int STATE_DISABLED = 0x100;
	/**
	 * SELECTED (0x10) and UNSELECTED (0x20) are distinct bits inside STATE_ANYSELECTED, so for
	 * example 0x110 & STATE_ANYSELECTED yields 0x10 and the selection can be read without
	 * disturbing the other fields.
	 */
	public static final int STATE_SELECTED = 0x10;
	public static final int STATE_UNSELECTED = 0x20;
	/**
	 * STATE_OTHER covers the nibble that holds the menu, groupbox and expand codes from 0x1000 to
	 * 0x6000, so a state carries one of those codes at a time.
	 */
	public static final int STATE_OTHER = 0xf000;	// Could be used by special roles
	
	/**
	 * EXPANDED (0x5000) and COLLAPSED (0x4000) live in the same STATE_OTHER nibble as the menu and
	 * groupbox codes, so setting one of them replaces whichever code was in that nibble.
	 */
	public static final int STATE_EXPANDED = 0x5000;
	public static final int STATE_COLLAPSED = 0x4000;

	
	/*
	 * Grade
	 */
	public static final int GRADE_6DOT = 0;
	/**
	 * Grades are consecutive from 0 to 4, and GRADE_6DOT is 0, the value an unassigned int field
	 * holds.
	 */
	public static final int GRADE_8DOT = 1;
	public static final int GRADE_GRADE1 = 2;
	public static final int GRADE_GRADE2 = 3;
	public static final int GRADE_GRADE3 = 4;
	
	
	/*
	 * cursor
	 */
	public static final int CURSORBLINK_NONE = 0;
	/**
	 * Blink rates rise from 0 (no blinking) to 3 in the order slow, normal, fast, so the value
	 * grows with the speed.
	 */
	public static final int CURSORBLINK_SLOW = 1;
	public static final int CURSORBLINK_NORMAL = 2;
	public static final int CURSORBLINK_FAST = 3;
	
	
	/*
	 * Element of Engine
	 */
	public static final int EEngine_None = 0;
	/**
	 * All EEngine_ and kCommand constants share one number space. Each integer from 0 to 120 is
	 * used by exactly one of them, even though many are declared out of numeric order further
	 * down. A new command must therefore take 121 or above, staying clear of the mute requests at
	 * 1000 and 1001.
	 */
	public static final int EEngine_Space = 1;
	public static final int EEngine_Backspace = 2;
	public static final int EEngine_Delete = 3;
	public static final int EEngine_Enter = 4;
	public static final int EEngine_Escape = 5;
	
	// panning
	public static final int EEngine_PanLeft = 6;
	/**
	 * Panning takes 6 and 7, after the edit keys 1 to 5, and 0 (EEngine_None) stands for no
	 * command.
	 */
	public static final int EEngine_PanRight = 7;
	
	// modifier and toggle keys
	public static final int EEngine_ControlKey = 8;
	/**
	 * Modifier and toggle keys take 8 to 13, and the two toggles come after the four plain keys.
	 */
	public static final int EEngine_AltKey = 9;
	public static final int EEngine_ShiftKey = 10;
	public static final int EEngine_TabKey = 11;
	public static final int EEngine_ToggleCapslock = 12;
	public static final int EEngine_ToggleLongPressMode = 13;
	
	// navigation
	public static final int EEngine_PrevCharacter = 14;
	/**
	 * From 14 to 27 every previous/next pair has an even previous code and an odd next code, and
	 * Top/Bottom continue the pattern at 28 and 29. EEngine_SetCursor at 30 stands alone.
	 */
	public static final int EEngine_NextCharacter = 15;
	public static final int EEngine_PrevWord = 16;
	public static final int EEngine_NextWord = 17;
	public static final int EEngine_PrevLine = 18;
	public static final int EEngine_NextLine = 19;
	public static final int EEngine_PrevSentence = 20;
	public static final int EEngine_NextSentence = 21;
	public static final int EEngine_PrevParagraph = 22;
	public static final int EEngine_NextParagraph = 23;
	public static final int EEngine_Home = 24;
	public static final int EEngine_End = 25;
	public static final int EEngine_PrevScreen = 26;
	public static final int EEngine_NextScreen = 27;
	public static final int EEngine_Top = 28;
	public static final int EEngine_Bottom = 29;
	public static final int EEngine_SetCursor = 30;
	
	// selection
	public static final int EEngine_SelectPreviousCharacter = 31;
	/**
	 * The selection pairs run from 31 to 36 with the opposite parity, odd for previous and even
	 * for next. Direction therefore cannot be derived from the parity of a code across groups.
	 */
	public static final int EEngine_SelectNextCharacter = 32;
	public static final int EEngine_SelectPreviousWord = 33;
	public static final int EEngine_SelectNextWord = 34;
	public static final int EEngine_SelectPreviousLine = 35;
	public static final int EEngine_SelectNextLine = 36;
	
	
	/*
	 * Action command -用于区分操作指令
	 */
	public static final int EEngine_ActivateMenuBar = 0x38;
	/**
	 * These hex literals are 0x37 = 55 through 0x40 = 64. They are declared out of order, for
	 * example 0x3b (59) comes before 0x3a (58), and the codes 60 and 61 in this range are declared
	 * further down.
	 */
	public static final int EEngine_SwitchApplication = 0x39;
	public static final int EEngine_QuitCurrentApplication = 0x3b;
	public static final int EEngine_ShowRunningApps = 0x3a;
	public static final int EEngine_ContextMenu = 0x37;
	public static final int EEngine_GoToTaskBar = 0x3e;
	public static final int EEngine_OpenControlPanel = 0x3f;
	public static final int EEngine_GoToIEAddressBar = 0x40;
	/**
	 * From here on the literals are decimal and continue the same sequence: 68 and 69, then 70,
	 * and then 73 to 99 after the two codes 71 and 72 declared below.
	 */
	public static final int EEngine_Dial = 68;
	public static final int EEngine_Hangup = 69;
	public static final int EEngine_ContextSensitiveHelp = 70;
	public static final int EEngine_ScreenOn = 73;
	public static final int EEngine_ScreenOff = 74;
	public static final int EEngine_Power = 75;  
	public static final int EEngine_ReadCurrentFocus = 76;
	public static final int EEngine_ReadPrevLine = 77;
	public static final int EEngine_ReadNextLine = 78;
	public static final int EEngine_ReadCurrentWord = 79;
	public static final int EEngine_ReadCurrentSentence = 80;
	public static final int EEngine_ReadCurrentParagraph = 81;
	public static final int EEngine_ReadFromTop = 82;
	public static final int EEngine_ReadFromCursor = 83;
	public static final int EEngine_ReadScreen = 84;
	public static final int EEngine_ReadSelection = 85;
	public static final int EEngine_ReadLastThing = 86;
	public static final int EEngine_ReadPercentRemainingInWebPage = 87;
	public static final int EEngine_SpellSelectedWord = 88;
	public static final int EEngine_SpellLastThing = 89;
	public static final int EEngine_Speedup = 90;
	public static final int EEngine_Speeddown = 91;
	public static final int EEngine_Pitchup = 92;
	public static final int EEngine_Pitchdown = 93;
	public static final int EEngine_Volumeup = 94;
	public static final int EEngine_Volumedown = 95;
	public static final int EEngine_ToggleAudioPause = 96;
	public static final int EEngine_ToggleSpeechMuting = 97;
	public static final int EEngine_InterruptSpeech = 98;
	public static final int EEngine_TogglePunctuation = 99;
  
	/**
	 * Verbosity, echo, secret mode and spelling toggles take 100 to 103, directly after
	 * TogglePunctuation at 99.
	 */
	public static final int EEngine_ToggleUIVerbosity = 100;
	public static final int EEngine_ToggleKeyboardEcho = 101;
	public static final int EEngine_SecretMode = 102;
	public static final int EEngine_ToggleSpellingType = 103;
  
	/**
	 * Synthesiser, braille mode, grade and navigation commands take 104 to 110 without gaps.
	 */
	public static final int EEngine_SwitchSynthesiser = 104;
	public static final int EEngine_ChangeBrailleMode = 105;
	public static final int EEngine_ChangeInputBrailleGrade = 106;
	public static final int EEngine_ChangeOutputBrailleGrade = 107;
	public static final int EEngine_SwitchBrailleGrade = 108;
	public static final int EEngine_ToggleNavigationMode = 109;
	public static final int EEngine_ToggleVirtualCursor = 110;
	
	/**
	 * The ten custom slots take 111 to 120, the top of the shared range.
	 */
	public static final int EEngine_Custom01 = 111;
	public static final int EEngine_Custom02 = 112;
	public static final int EEngine_Custom03 = 113;
	public static final int EEngine_Custom04 = 114;
	public static final int EEngine_Custom05 = 115;
	public static final int EEngine_Custom06 = 116;
	public static final int EEngine_Custom07 = 117;
	public static final int EEngine_Custom08 = 118;
	public static final int EEngine_Custom09 = 119;
	public static final int EEngine_Custom10 = 120;  
  
	/**
	 * These constants fill the remaining gaps: 47 to 54, 60 and 61, 65 to 67, and 71 and 72. They
	 * are declared in descending order, and this completes the 0 to 120 range.
	 */
	public static final int EEngine_EnableMagnification = 71;
	public static final int EEngine_ToggleBraille = 72;
	public static final int EEngine_SpeakBatteryAndSignal = 67;
	public static final int EEngine_ShowStatusInfo = 66;
	public static final int EEngine_ShowDateAndTime = 65;
	public static final int EEngine_NextTabControl = 54;
	public static final int EEngine_PrevTabControl = 53;
	public static final int EEngine_NextControl = 52;
	public static final int EEngine_PrevControl = 51;
	public static final int EEngine_Paste = 50;
	public static final int EEngine_Copy = 49;
	public static final int EEngine_Cut = 48;
	public static final int EEngine_SelectAll = 47;
	public static final int EEngine_ShowHomeScreen = 60;
	public static final int EEngine_ShowStartMenu = 61;

	/*
	 * 上下左右选择和选中文字 start
	 */
	public static final int kCommandSelectLineUntilCursor		= 41;
	/**
	 * The kCommand constants use a different prefix but take 37 to 41 and 43 to 46 in the same
	 * number space as EEngine_. Any switch over commands can therefore mix both prefixes without
	 * clashing cases.
	 */
	public static final int kCommandSelectNextPage 				= 44;
	public static final int kCommandSelectNextParagraph  		= 40;
	public static final int kCommandSelectNextSentence    		= 38;
	public static final int kCommandSelectPrevPage       		= 43;
	public static final int kCommandSelectPrevParagraph   		= 39;
	public static final int kCommandSelectPrevSentence    		= 37;
	public static final int kCommandSelectToBottom       		= 46;
	public static final int kCommandSelectToTop		     		= 45;
	/**
	 * 0x2a is 42 and fills the single gap in the kCommand selection range from 37 to 46.
	 */
	public static final int EEngine_SelectFromCursor 			= 0x2a;
	/*
	 * 上下左右选择和选中文字 end
	 */
	
	// braille mute requests
	public static final int EEngine_MA_RequestMuteBrailleOn = 0x3e8;
	/**
	 * The mute requests are 0x3e8 = 1000 and 0x3e9 = 1001, far above the 0 to 120 command range,
	 * so they can never collide with a command added in sequence.
	 */
	public static final int EEngine_MA_RequestMuteBrailleOff = 0x3e9;
}
