package com.example.relebot;

public final class R {
  private R() {}

  public static final class attr {
    public static int appAccent=0x7f030036;

    public static int appAccentVariant=0x7f030037;

    public static int appBg=0x7f030039;

    public static int appBlockBg=0x7f03003a;

    public static int appBorder=0x7f03003b;

    public static int appChipBg=0x7f03003c;

    public static int appChipText=0x7f03003d;

    public static int appControlInactive=0x7f03003e;

    public static int appLogAnswer=0x7f03003f;

    public static int appLogRequest=0x7f030040;

    public static int appStatusError=0x7f030041;

    public static int appStatusOk=0x7f030042;

    public static int appText=0x7f030043;

    public static int appTextMuted=0x7f030044;

    public static int journalDivider=0x7f030274;

    public static int journalHighlight=0x7f030275;

    private attr() {}
  }

  public static final class color {
    public static int axis_hum_color=0x7f05001d;

    public static int axis_light_color=0x7f05001e;

    public static int axis_temp_color=0x7f05001f;

    public static int black=0x7f050024;

    public static int device_unavailable=0x7f050064;

    public static int ic_launcher_new_background=0x7f05006f;

    public static int journal_device_1=0x7f050070;

    public static int journal_device_2=0x7f050071;

    public static int journal_device_3=0x7f050072;

    public static int journal_device_4=0x7f050073;

    public static int journal_device_5=0x7f050074;

    public static int journal_device_6=0x7f050075;

    public static int journal_device_7=0x7f050076;

    public static int journal_device_8=0x7f050077;

    public static int log_highlight=0x7f050078;

    public static int measurement_green=0x7f0502d0;

    public static int palette_black_accent=0x7f05030a;

    public static int palette_black_accent_variant=0x7f05030b;

    public static int palette_black_bg=0x7f05030c;

    public static int palette_black_block=0x7f05030d;

    public static int palette_black_border=0x7f05030e;

    public static int palette_black_chip_bg=0x7f05030f;

    public static int palette_black_chip_text=0x7f050310;

    public static int palette_black_control_inactive=0x7f050311;

    public static int palette_black_journal_divider=0x7f050312;

    public static int palette_black_journal_highlight=0x7f050313;

    public static int palette_black_log_answer=0x7f050314;

    public static int palette_black_log_request=0x7f050315;

    public static int palette_black_status_error=0x7f050316;

    public static int palette_black_status_ok=0x7f050317;

    public static int palette_black_text=0x7f050318;

    public static int palette_black_text_muted=0x7f050319;

    public static int palette_dark_accent=0x7f05031a;

    public static int palette_dark_accent_variant=0x7f05031b;

    public static int palette_dark_bg=0x7f05031c;

    public static int palette_dark_block=0x7f05031d;

    public static int palette_dark_border=0x7f05031e;

    public static int palette_dark_chip_bg=0x7f05031f;

    public static int palette_dark_chip_text=0x7f050320;

    public static int palette_dark_control_inactive=0x7f050321;

    public static int palette_dark_journal_divider=0x7f050322;

    public static int palette_dark_journal_highlight=0x7f050323;

    public static int palette_dark_log_answer=0x7f050324;

    public static int palette_dark_log_request=0x7f050325;

    public static int palette_dark_status_error=0x7f050326;

    public static int palette_dark_status_ok=0x7f050327;

    public static int palette_dark_text=0x7f050328;

    public static int palette_dark_text_muted=0x7f050329;

    public static int palette_light_accent=0x7f05032a;

    public static int palette_light_accent_variant=0x7f05032b;

    public static int palette_light_bg=0x7f05032c;

    public static int palette_light_block=0x7f05032d;

    public static int palette_light_border=0x7f05032e;

    public static int palette_light_chip_bg=0x7f05032f;

    public static int palette_light_chip_text=0x7f050330;

    public static int palette_light_control_inactive=0x7f050331;

    public static int palette_light_journal_divider=0x7f050332;

    public static int palette_light_journal_highlight=0x7f050333;

    public static int palette_light_log_answer=0x7f050334;

    public static int palette_light_log_request=0x7f050335;

    public static int palette_light_status_error=0x7f050336;

    public static int palette_light_status_ok=0x7f050337;

    public static int palette_light_text=0x7f050338;

    public static int palette_light_text_muted=0x7f050339;

    public static int palette_muted_accent=0x7f05033a;

    public static int palette_muted_accent_variant=0x7f05033b;

    public static int palette_muted_bg=0x7f05033c;

    public static int palette_muted_block=0x7f05033d;

    public static int palette_muted_border=0x7f05033e;

    public static int palette_muted_chip_bg=0x7f05033f;

    public static int palette_muted_chip_text=0x7f050340;

    public static int palette_muted_control_inactive=0x7f050341;

    public static int palette_muted_journal_divider=0x7f050342;

    public static int palette_muted_journal_highlight=0x7f050343;

    public static int palette_muted_log_answer=0x7f050344;

    public static int palette_muted_log_request=0x7f050345;

    public static int palette_muted_status_error=0x7f050346;

    public static int palette_muted_status_ok=0x7f050347;

    public static int palette_muted_text=0x7f050348;

    public static int palette_muted_text_muted=0x7f050349;

    public static int palette_system_dark_accent=0x7f05034a;

    public static int palette_system_dark_accent_variant=0x7f05034b;

    public static int palette_system_dark_bg=0x7f05034c;

    public static int palette_system_dark_block=0x7f05034d;

    public static int palette_system_dark_border=0x7f05034e;

    public static int palette_system_dark_chip_bg=0x7f05034f;

    public static int palette_system_dark_chip_text=0x7f050350;

    public static int palette_system_dark_control_inactive=0x7f050351;

    public static int palette_system_dark_journal_divider=0x7f050352;

    public static int palette_system_dark_journal_highlight=0x7f050353;

    public static int palette_system_dark_log_answer=0x7f050354;

    public static int palette_system_dark_log_request=0x7f050355;

    public static int palette_system_dark_status_error=0x7f050356;

    public static int palette_system_dark_status_ok=0x7f050357;

    public static int palette_system_dark_text=0x7f050358;

    public static int palette_system_dark_text_muted=0x7f050359;

    public static int palette_system_light_accent=0x7f05035a;

    public static int palette_system_light_accent_variant=0x7f05035b;

    public static int palette_system_light_bg=0x7f05035c;

    public static int palette_system_light_block=0x7f05035d;

    public static int palette_system_light_border=0x7f05035e;

    public static int palette_system_light_chip_bg=0x7f05035f;

    public static int palette_system_light_chip_text=0x7f050360;

    public static int palette_system_light_control_inactive=0x7f050361;

    public static int palette_system_light_journal_divider=0x7f050362;

    public static int palette_system_light_journal_highlight=0x7f050363;

    public static int palette_system_light_log_answer=0x7f050364;

    public static int palette_system_light_log_request=0x7f050365;

    public static int palette_system_light_status_error=0x7f050366;

    public static int palette_system_light_status_ok=0x7f050367;

    public static int palette_system_light_text=0x7f050368;

    public static int palette_system_light_text_muted=0x7f050369;

    public static int schedule_dot_green=0x7f050374;

    public static int socket_dot_light=0x7f050379;

    public static int socket_dot_motion=0x7f05037a;

    public static int socket_dot_signal1=0x7f05037b;

    public static int socket_dot_signal2=0x7f05037c;

    public static int socket_dot_signal3=0x7f05037d;

    public static int switch_thumb_color=0x7f05037e;

    public static int teal_200=0x7f050385;

    public static int tooltip_color=0x7f050388;

    public static int white=0x7f050389;

    private color() {}
  }

  public static final class dimen {
    public static int progress_track_height=0x7f06031b;

    public static int socket_button_min_height=0x7f06031c;

    public static int socket_dialog_content_min_height=0x7f06031d;

    private dimen() {}
  }

  public static final class drawable {
    public static int badge_green=0x7f070079;

    public static int border_normal_rounded=0x7f07007a;

    public static int border_red=0x7f07007b;

    public static int border_red_rounded=0x7f07007c;

    public static int box_border=0x7f07007d;

    public static int box_border_dark=0x7f07007e;

    public static int box_border_light_green=0x7f07007f;

    public static int divider_dashed=0x7f0700a0;

    public static int field_border_dark=0x7f0700a1;

    public static int field_box=0x7f0700a2;

    public static int ic_arrow_down=0x7f0700a6;

    public static int ic_arrow_down_large=0x7f0700a7;

    public static int ic_content_copy=0x7f0700b0;

    public static int ic_delete=0x7f0700b1;

    public static int ic_edit=0x7f0700b2;

    public static int ic_keyboard=0x7f0700b3;

    public static int ic_launcher_new_foreground=0x7f0700b5;

    public static int ic_menu_hamburger=0x7f0700b9;

    public static int ic_moon=0x7f0700ba;

    public static int ic_sun=0x7f0700c0;

    public static int indicator_auto_off=0x7f0700c2;

    public static int indicator_auto_on=0x7f0700c3;

    public static int journal_panel_bg=0x7f0700c4;

    public static int label_box=0x7f0700c5;

    public static int spinner_background=0x7f07010e;

    public static int spinner_dropdown_background=0x7f07010f;

    public static int switch_track_wide=0x7f070110;

    private drawable() {}
  }

  public static final class id {
    public static int accountDevicesList=0x7f080030;

    public static int action_menu=0x7f08003f;

    public static int automationContainer=0x7f08005b;

    public static int automationIndicatorsContainer=0x7f08005c;

    public static int automationRows=0x7f08005d;

    public static int auxBarContainer=0x7f08005e;

    public static int bottomActionsContainer=0x7f080066;

    public static int btnAccountDevices=0x7f08006b;

    public static int btnAccountDevicesClose=0x7f08006c;

    public static int btnAction=0x7f08006d;

    public static int btnAlarmSound=0x7f08006e;

    public static int btnAllDays=0x7f08006f;

    public static int btnCancel=0x7f080070;

    public static int btnCancelIr=0x7f080071;

    public static int btnChangePassword=0x7f080072;

    public static int btnCheckAppUpdate=0x7f080073;

    public static int btnCheckFirmwareUpdates=0x7f080074;

    public static int btnCheckOverlaps=0x7f080075;

    public static int btnClear=0x7f080076;

    public static int btnClearErrorLog=0x7f080077;

    public static int btnClearJournal=0x7f080078;

    public static int btnClose=0x7f080079;

    public static int btnClosePush=0x7f08007a;

    public static int btnConnect=0x7f08007b;

    public static int btnConnectionCheck=0x7f08007c;

    public static int btnCopyJournal=0x7f08007d;

    public static int btnCreateHotspot=0x7f08007e;

    public static int btnDeactivate=0x7f08007f;

    public static int btnDelete=0x7f080080;

    public static int btnDeleteAccountDevice=0x7f080081;

    public static int btnDeleteAllPush=0x7f080082;

    public static int btnDeviceSettings=0x7f080083;

    public static int btnGraphDaily=0x7f080084;

    public static int btnGraphHourly=0x7f080085;

    public static int btnGraphMonthly=0x7f080086;

    public static int btnGraphWeekly=0x7f080087;

    public static int btnGraphYearly=0x7f080088;

    public static int btnGraphs=0x7f080089;

    public static int btnGraphsBack=0x7f08008a;

    public static int btnHardDeleteAccount=0x7f08008b;

    public static int btnIrOff=0x7f08008c;

    public static int btnIrOn=0x7f08008d;

    public static int btnIrPick1=0x7f08008e;

    public static int btnIrPick2=0x7f08008f;

    public static int btnIrPick3=0x7f080090;

    public static int btnIrPick4=0x7f080091;

    public static int btnIrSocket1=0x7f080092;

    public static int btnIrSocket2=0x7f080093;

    public static int btnLogin=0x7f080094;

    public static int btnLogout=0x7f080095;

    public static int btnModeAp=0x7f080096;

    public static int btnModeClient=0x7f080097;

    public static int btnOk=0x7f080098;

    public static int btnOpenJournal=0x7f080099;

    public static int btnOpenMaxBot=0x7f08009a;

    public static int btnReadCode=0x7f08009b;

    public static int btnRefreshDeviceInfo=0x7f08009c;

    public static int btnRefreshDevices=0x7f08009d;

    public static int btnRefreshErrorLog=0x7f08009e;

    public static int btnRegister=0x7f08009f;

    public static int btnRenameUser=0x7f0800a0;

    public static int btnReset=0x7f0800a1;

    public static int btnRestore=0x7f0800a2;

    public static int btnSave=0x7f0800a3;

    public static int btnSaveIrCode=0x7f0800a4;

    public static int btnSavePassword=0x7f0800a5;

    public static int btnSaveSettings=0x7f0800a6;

    public static int btnSearch=0x7f0800a7;

    public static int btnSendCommand=0x7f0800a8;

    public static int btnSensorHum=0x7f0800a9;

    public static int btnSensorLight=0x7f0800aa;

    public static int btnSensorTemp=0x7f0800ab;

    public static int btnSettingsBack=0x7f0800ac;

    public static int btnSkip=0x7f0800ad;

    public static int btnSoftDeleteAccount=0x7f0800ae;

    public static int btnTime0000=0x7f0800af;

    public static int btnTime0600=0x7f0800b0;

    public static int btnTime1200=0x7f0800b1;

    public static int btnTime1800=0x7f0800b2;

    public static int btnTimeCancel=0x7f0800b3;

    public static int btnTimeNow=0x7f0800b4;

    public static int btnTimeOk=0x7f0800b5;

    public static int btnTimePlus1=0x7f0800b6;

    public static int btnTimePlus2=0x7f0800b7;

    public static int btnTimePlus3=0x7f0800b8;

    public static int btnTzChange=0x7f0800b9;

    public static int btnUpdateFirmware=0x7f0800ba;

    public static int btnUtilities=0x7f0800bb;

    public static int btnWeekdays=0x7f0800bc;

    public static int btnWeekends=0x7f0800bd;

    public static int cardThemePreset=0x7f0800c2;

    public static int cbFri=0x7f0800c4;

    public static int cbGsmUse=0x7f0800c5;

    public static int cbIrUse=0x7f0800c6;

    public static int cbMaxUse=0x7f0800c7;

    public static int cbMessageSend=0x7f0800c8;

    public static int cbMon=0x7f0800c9;

    public static int cbMoveUse=0x7f0800ca;

    public static int cbMqttUse=0x7f0800cb;

    public static int cbSat=0x7f0800cc;

    public static int cbSun=0x7f0800cd;

    public static int cbSvetUse=0x7f0800ce;

    public static int cbTempUse=0x7f0800cf;

    public static int cbThu=0x7f0800d0;

    public static int cbTue=0x7f0800d1;

    public static int cbVlagaUse=0x7f0800d2;

    public static int cbWed=0x7f0800d3;

    public static int cbWeekdays=0x7f0800d4;

    public static int cbWeekends=0x7f0800d5;

    public static int containerChannelLabels=0x7f0800ec;

    public static int contentFrame=0x7f0800ee;

    public static int contentHost=0x7f0800ef;

    public static int daysCheckboxesContainer=0x7f0800fd;

    public static int deviceInfoContainer=0x7f080109;

    public static int devicesContainer=0x7f08010a;

    public static int etConfirmPassword=0x7f08012a;

    public static int etConfirmText=0x7f08012b;

    public static int etGister=0x7f08012c;

    public static int etGsmApn=0x7f08012d;

    public static int etIp=0x7f08012e;

    public static int etIpDns=0x7f08012f;

    public static int etMaxUserId=0x7f080130;

    public static int etMoveTimer=0x7f080131;

    public static int etName=0x7f080132;

    public static int etNewPassword=0x7f080133;

    public static int etOldPassword=0x7f080134;

    public static int etPass=0x7f080135;

    public static int etPassword=0x7f080136;

    public static int etPort=0x7f080137;

    public static int etRozCount=0x7f080138;

    public static int etSsid=0x7f080139;

    public static int etTempEdit=0x7f08013a;

    public static int etTimeEnd=0x7f08013b;

    public static int etTimeStart=0x7f08013c;

    public static int etUsername=0x7f08013d;

    public static int etVal=0x7f08013e;

    public static int graphView=0x7f080157;

    public static int ivThemeExpand=0x7f080173;

    public static int ivThemeSelected=0x7f080174;

    public static int journalBackdrop=0x7f080175;

    public static int journalPanel=0x7f080176;

    public static int leftColumn=0x7f08017c;

    public static int llPeriodInfo=0x7f080185;

    public static int npHours=0x7f0801d4;

    public static int npMinutes=0x7f0801d5;

    public static int npTz=0x7f0801d6;

    public static int optionBinFile=0x7f0801e8;

    public static int optionBrowser=0x7f0801e9;

    public static int pbAccountDevices=0x7f0801f6;

    public static int pbDialog=0x7f0801f7;

    public static int pbErrorLog=0x7f0801f8;

    public static int pbGraphsLoad=0x7f0801f9;

    public static int pbIrRead=0x7f0801fa;

    public static int pbOtaUpload=0x7f0801fb;

    public static int pbSaveSettings=0x7f0801fc;

    public static int pbSettingsLoad=0x7f0801fd;

    public static int pbUtilities=0x7f0801fe;

    public static int progressBar=0x7f080206;

    public static int pushBadgeContainer=0x7f080209;

    public static int pushHistoryBackdrop=0x7f08020a;

    public static int pushHistoryPanel=0x7f08020b;

    public static int quickButtonsBottom=0x7f08020c;

    public static int quickButtonsTop=0x7f08020d;

    public static int recyclerJournal=0x7f080211;

    public static int recyclerPush=0x7f080212;

    public static int recyclerView=0x7f080213;

    public static int rgWifiMode=0x7f080216;

    public static int root=0x7f08021b;

    public static int row1=0x7f08021d;

    public static int row2=0x7f08021e;

    public static int rowGsmApn=0x7f08021f;

    public static int rowIp=0x7f080220;

    public static int rowIpDns=0x7f080221;

    public static int rowIrButtons=0x7f080222;

    public static int rowMaxUserId=0x7f080223;

    public static int rowName=0x7f080224;

    public static int rowPass=0x7f080225;

    public static int rowRozCount=0x7f080226;

    public static int rowSsid=0x7f080227;

    public static int rowTz=0x7f080228;

    public static int rozContainer=0x7f08022a;

    public static int rozRow1=0x7f08022b;

    public static int rozRow2=0x7f08022c;

    public static int rozRow3=0x7f08022d;

    public static int rozRow4=0x7f08022e;

    public static int rozRow5=0x7f08022f;

    public static int rozSwitchContainer=0x7f080230;

    public static int scheduleRows=0x7f080235;

    public static int signalsRows=0x7f08024f;

    public static int signalsStatusContainer=0x7f080250;

    public static int socketBlock=0x7f080259;

    public static int socketButtonsContainer=0x7f08025a;

    public static int socketRows=0x7f08025b;

    public static int spAct=0x7f08025d;

    public static int spCommand=0x7f08025e;

    public static int spDir=0x7f08025f;

    public static int spFilterDate=0x7f080260;

    public static int spFilterDevice=0x7f080261;

    public static int swPreviewAccent=0x7f080279;

    public static int swPreviewBg=0x7f08027a;

    public static int switchRoz1=0x7f08027b;

    public static int switchRoz2=0x7f08027c;

    public static int switchRoz3=0x7f08027d;

    public static int switchRoz4=0x7f08027e;

    public static int switchRoz5=0x7f08027f;

    public static int themePresetList=0x7f08029e;

    public static int themeSectionHeader=0x7f08029f;

    public static int timePickerContainer=0x7f0802a1;

    public static int toolbar=0x7f0802a6;

    public static int tvAccountDeviceMeta=0x7f0802b5;

    public static int tvAccountDeviceName=0x7f0802b6;

    public static int tvAccountDevicesEmpty=0x7f0802b7;

    public static int tvAccountDevicesHint=0x7f0802b8;

    public static int tvAccountDevicesTitle=0x7f0802b9;

    public static int tvAlarmSoundCaption=0x7f0802ba;

    public static int tvAlarmSoundTitle=0x7f0802bb;

    public static int tvAppFwVersion=0x7f0802bc;

    public static int tvAppUpdateStatus=0x7f0802bd;

    public static int tvAutomationTitle=0x7f0802be;

    public static int tvButtonInfo=0x7f0802bf;

    public static int tvCommandDescription=0x7f0802c0;

    public static int tvConnectionAppStatus=0x7f0802c1;

    public static int tvConnectionMqttStatus=0x7f0802c2;

    public static int tvCurrentCode=0x7f0802c3;

    public static int tvDaysRemaining=0x7f0802c4;

    public static int tvDeleteDate=0x7f0802c5;

    public static int tvDeviceFwVersion=0x7f0802c6;

    public static int tvDeviceInfoSubtitle=0x7f0802c7;

    public static int tvDeviceInfoTitle=0x7f0802c8;

    public static int tvDevicesTitle=0x7f0802c9;

    public static int tvError=0x7f0802ca;

    public static int tvErrorLog=0x7f0802cb;

    public static int tvGisterLabel=0x7f0802cc;

    public static int tvGisterUnit=0x7f0802cd;

    public static int tvGraphsTitle=0x7f0802ce;

    public static int tvHwDdvig=0x7f0802cf;

    public static int tvHwIr=0x7f0802d0;

    public static int tvHwSvet=0x7f0802d1;

    public static int tvHwTemp=0x7f0802d2;

    public static int tvHwVlaga=0x7f0802d3;

    public static int tvIp=0x7f0802d4;

    public static int tvIrInstruction=0x7f0802d5;

    public static int tvIrTitle=0x7f0802d6;

    public static int tvJournalEmpty=0x7f0802d7;

    public static int tvJournalTitle=0x7f0802d8;

    public static int tvLabelGradus=0x7f0802d9;

    public static int tvLabelIp=0x7f0802da;

    public static int tvLabelIpDns=0x7f0802db;

    public static int tvLabelMaxUserId=0x7f0802dc;

    public static int tvLabelName=0x7f0802dd;

    public static int tvLabelPass=0x7f0802de;

    public static int tvLabelRoz=0x7f0802df;

    public static int tvLabelSsid=0x7f0802e0;

    public static int tvLabelSvet=0x7f0802e1;

    public static int tvLabelTz=0x7f0802e2;

    public static int tvLabelVlaga=0x7f0802e3;

    public static int tvLogMessage=0x7f0802e4;

    public static int tvMaxLinkStatus=0x7f0802e5;

    public static int tvMaxUserIdNotOnDevice=0x7f0802e6;

    public static int tvMessage=0x7f0802e7;

    public static int tvName=0x7f0802e8;

    public static int tvNoSchedule=0x7f0802e9;

    public static int tvNotificationsTitle=0x7f0802ea;

    public static int tvOtaStatus=0x7f0802eb;

    public static int tvOwnerWarning=0x7f0802ec;

    public static int tvPushBadge=0x7f0802ed;

    public static int tvPushCount=0x7f0802ee;

    public static int tvPushEmpty=0x7f0802ef;

    public static int tvPushItemBody=0x7f0802f0;

    public static int tvPushItemTime=0x7f0802f1;

    public static int tvPushItemTitle=0x7f0802f2;

    public static int tvPushTitle=0x7f0802f3;

    public static int tvReadCode=0x7f0802f4;

    public static int tvReadStatus=0x7f0802f5;

    public static int tvResponse=0x7f0802f6;

    public static int tvRozCountNote=0x7f0802f7;

    public static int tvRozName1=0x7f0802f8;

    public static int tvRozName2=0x7f0802f9;

    public static int tvRozName3=0x7f0802fa;

    public static int tvRozName4=0x7f0802fb;

    public static int tvRozName5=0x7f0802fc;

    public static int tvSettingsTitle=0x7f0802fd;

    public static int tvSettingsUser=0x7f0802fe;

    public static int tvSignal1=0x7f0802ff;

    public static int tvSignal2=0x7f080300;

    public static int tvSignal3=0x7f080301;

    public static int tvSignalName1=0x7f080302;

    public static int tvSignalName2=0x7f080303;

    public static int tvSignalName3=0x7f080304;

    public static int tvSocketTitle=0x7f080305;

    public static int tvSocketTitleLine1=0x7f080306;

    public static int tvSocketTitleLine2=0x7f080307;

    public static int tvThemeCurrent=0x7f080308;

    public static int tvThemePresetHint=0x7f080309;

    public static int tvThemePresetLabel=0x7f08030a;

    public static int tvTimePickerTitle=0x7f08030b;

    public static int tvTitle=0x7f08030c;

    public static int tvTzValue=0x7f08030d;

    public static int tvUnit=0x7f08030e;

    public static int tvUtilitiesTitle=0x7f08030f;

    public static int tvValueGradus=0x7f080310;

    public static int tvValueSvet=0x7f080311;

    public static int tvValueVlaga=0x7f080312;

    public static int viewAutoOnce=0x7f080319;

    public static int viewAutoSchedule=0x7f08031a;

    public static int viewAutoSensors=0x7f08031b;

    public static int viewAutoSignals=0x7f08031c;

    public static int viewSelectedUnderline=0x7f08031d;

    public static int weekdayCheckboxesContainer=0x7f080326;

    private id() {}
  }

  public static final class layout {
    public static int activity_login=0x7f0b001c;

    public static int activity_main=0x7f0b001d;

    public static int content_dialog_events=0x7f0b001e;

    public static int content_dialog_measurements=0x7f0b001f;

    public static int content_dialog_schedule=0x7f0b0020;

    public static int content_dialog_signals=0x7f0b0021;

    public static int content_dialog_single_time=0x7f0b0022;

    public static int dialog_account_deactivated=0x7f0b0033;

    public static int dialog_account_devices=0x7f0b0034;

    public static int dialog_ap_mode_switch=0x7f0b0035;

    public static int dialog_app_settings=0x7f0b0036;

    public static int dialog_change_password=0x7f0b0037;

    public static int dialog_clear_error_log=0x7f0b0038;

    public static int dialog_clear_journal=0x7f0b0039;

    public static int dialog_days_picker=0x7f0b003a;

    public static int dialog_deactivate_account=0x7f0b003b;

    public static int dialog_delete_account_permanent=0x7f0b003c;

    public static int dialog_delete_period=0x7f0b003d;

    public static int dialog_device_settings=0x7f0b003e;

    public static int dialog_device_unavailable=0x7f0b003f;

    public static int dialog_extended_search=0x7f0b0040;

    public static int dialog_graphs=0x7f0b0041;

    public static int dialog_hotspot_settings=0x7f0b0042;

    public static int dialog_ir_remote_setup=0x7f0b0043;

    public static int dialog_journal=0x7f0b0044;

    public static int dialog_message=0x7f0b0045;

    public static int dialog_ota_progress=0x7f0b0046;

    public static int dialog_overlaps_info=0x7f0b0047;

    public static int dialog_push_history=0x7f0b0048;

    public static int dialog_reset_factory=0x7f0b0049;

    public static int dialog_restore_account=0x7f0b004a;

    public static int dialog_socket_shell=0x7f0b004b;

    public static int dialog_sta_mode_switch=0x7f0b004c;

    public static int dialog_time_picker=0x7f0b004d;

    public static int dialog_tz_picker=0x7f0b004e;

    public static int dialog_unsaved_changes=0x7f0b004f;

    public static int dialog_update_firmware_choice=0x7f0b0050;

    public static int dialog_utilities=0x7f0b0051;

    public static int include_progress_track=0x7f0b0054;

    public static int item_account_device=0x7f0b0055;

    public static int item_device=0x7f0b0056;

    public static int item_log=0x7f0b0057;

    public static int item_push=0x7f0b0058;

    public static int item_socket_row=0x7f0b0059;

    public static int item_theme_preset=0x7f0b005a;

    public static int spinner_dropdown_item=0x7f0b0097;

    public static int spinner_item=0x7f0b0098;

    private layout() {}
  }

  public static final class menu {
    public static int menu_main=0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher_new=0x7f0e0000;

    public static int ic_launcher_new_round=0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f11001c;

    public static int automation_hum_short=0x7f11001e;

    public static int automation_light_short=0x7f11001f;

    public static int automation_schedule=0x7f110020;

    public static int automation_temp_short=0x7f110021;

    public static int automation_title=0x7f110022;

    public static int btn_scan=0x7f110029;

    public static int connection_check_app_host=0x7f110047;

    public static int connection_check_app_label=0x7f110048;

    public static int connection_check_button=0x7f110049;

    public static int connection_check_fail=0x7f11004a;

    public static int connection_check_mqtt_host=0x7f11004b;

    public static int connection_check_mqtt_label=0x7f11004c;

    public static int connection_check_ok=0x7f11004d;

    public static int connection_check_running=0x7f11004e;

    public static int connection_check_title=0x7f11004f;

    public static int copy_text=0x7f110050;

    public static int device_info_empty=0x7f110051;

    public static int device_info_gradus=0x7f110052;

    public static int device_info_roz=0x7f110053;

    public static int device_info_roz_rasp=0x7f110054;

    public static int device_info_svet=0x7f110055;

    public static int device_info_title=0x7f110056;

    public static int device_info_vlaga=0x7f110057;

    public static int devices_title=0x7f110058;

    public static int gcm_defaultSenderId=0x7f11005f;

    public static int google_api_key=0x7f110060;

    public static int google_app_id=0x7f110061;

    public static int google_crash_reporting_api_key=0x7f110062;

    public static int google_storage_bucket=0x7f110063;

    public static int ir_setup_instruction=0x7f110066;

    public static int journal_clear=0x7f110068;

    public static int journal_copy=0x7f110069;

    public static int journal_delete_message=0x7f11006a;

    public static int journal_empty=0x7f11006b;

    public static int journal_open=0x7f11006c;

    public static int journal_title=0x7f11006d;

    public static int keyboard_icon=0x7f11006e;

    public static int notifications_clear=0x7f1100d3;

    public static int notifications_empty=0x7f1100d4;

    public static int notifications_swipe_delete=0x7f1100d5;

    public static int notifications_title=0x7f1100d6;

    public static int project_id=0x7f1100dc;

    public static int settings_label_timezone=0x7f1100e1;

    public static int settings_label_user_id=0x7f1100e2;

    public static int settings_max_bind=0x7f1100e3;

    public static int settings_max_bind_now=0x7f1100e4;

    public static int settings_max_cancel=0x7f1100e5;

    public static int settings_max_linked=0x7f1100e6;

    public static int settings_max_need_link_message=0x7f1100e7;

    public static int settings_max_need_link_title=0x7f1100e8;

    public static int settings_max_not_linked=0x7f1100e9;

    public static int settings_max_offer_fail=0x7f1100ea;

    public static int settings_max_open_chat=0x7f1100eb;

    public static int settings_max_rebind=0x7f1100ec;

    public static int settings_max_stopped=0x7f1100ed;

    public static int settings_max_user_id_hint_suggested=0x7f1100ee;

    public static int settings_max_user_id_not_on_device=0x7f1100ef;

    public static int settings_tz_change=0x7f1100f0;

    public static int settings_tz_phone=0x7f1100f1;

    public static int settings_tz_unset=0x7f1100f2;

    public static int signal_1=0x7f1100f5;

    public static int signal_2=0x7f1100f6;

    public static int signal_3=0x7f1100f7;

    public static int signal_name_1=0x7f1100f8;

    public static int signal_name_2=0x7f1100f9;

    public static int signal_name_3=0x7f1100fa;

    public static int signals_status_title=0x7f1100fb;

    public static int status_found=0x7f1100fd;

    public static int status_initial=0x7f1100fe;

    public static int status_not_found=0x7f1100ff;

    public static int status_scanning=0x7f110100;

    public static int status_scanning_no_ssid=0x7f110101;

    public static int status_wifi_disabled=0x7f110102;

    public static int theme_black=0x7f110103;

    public static int theme_dark=0x7f110104;

    public static int theme_hint_black=0x7f110105;

    public static int theme_hint_dark=0x7f110106;

    public static int theme_hint_light=0x7f110107;

    public static int theme_hint_muted=0x7f110108;

    public static int theme_hint_system=0x7f110109;

    public static int theme_light=0x7f11010a;

    public static int theme_muted=0x7f11010b;

    public static int theme_section_collapse=0x7f11010c;

    public static int theme_section_expand=0x7f11010d;

    public static int theme_section_title=0x7f11010e;

    public static int theme_system=0x7f11010f;

    public static int unsaved_changes_title=0x7f110110;

    public static int unsaved_exit_button=0x7f110111;

    public static int unsaved_save_button=0x7f110112;

    private string() {}
  }

  public static final class style {
    public static int Theme_ReleBot=0x7f120274;

    public static int Theme_ReleBot_Base=0x7f120275;

    public static int Theme_ReleBot_Black=0x7f120276;

    public static int Theme_ReleBot_Dark=0x7f120277;

    public static int Theme_ReleBot_Light=0x7f120278;

    public static int Theme_ReleBot_Muted=0x7f120279;

    public static int TimePickerButtonStyle=0x7f1202ec;

    public static int TimePickerDialogTheme=0x7f1202ed;

    public static int Widget_ReleBot_DialogButton=0x7f12046d;

    public static int Widget_ReleBot_DialogButton_WrapText=0x7f12046e;

    public static int Widget_ReleBot_ProgressTrackHorizontal=0x7f12046f;

    public static int Widget_ReleBot_SocketSwitch=0x7f120470;

    private style() {}
  }

  public static final class xml {
    public static int app_update_paths=0x7f140000;

    private xml() {}
  }
}
