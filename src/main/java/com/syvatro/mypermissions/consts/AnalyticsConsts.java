/*
 * Collects string constants for analytics events: screen paths, user actions, automatic actions,
 * results, errors, notification paths, and short label words for types, objects, statuses and scan
 * types. Most values are slash-separated paths under /v4, a few under /V4, and many hold %s
 * markers. java.util.Formatter replaces these markers in order, one argument each. The constants
 * share no state and need no call order. Several names hold identical strings, so events under
 * those names cannot be told apart by their value.
 */
package com.syvatro.mypermissions.consts;

/**
 * Fields declared in an interface are implicitly public, static and final, so every constant here
 * behaves the same whether or not it spells out those modifiers. Each is a compile-time constant,
 * so classes that use it compile the value in directly, and changing a value needs those classes
 * to be rebuilt.
 */
public interface AnalyticsConsts {

    //// ------------- /v4 Screens ----------------
    String AnalyticsV4_Screen_AppDetails = "/v4/PM/AppDetails";
    String AnalyticsV4_Screen_AppsList = "/v4/PM/AppsList";
    /**
     * Needs one argument before it is a complete path; formatting it with "X" gives
     * /v4/PM/ServiceLogin/X.
     */
    String AnalyticsV4_Screen_Login = "/v4/PM/ServiceLogin/%s";
    String AnalyticsV4_Screen_Splash = "/v4/Splash";
    /**
     * These three values start with an upper-case /V4, so a case-sensitive prefix match on /v4
     * does not include them.
     */
    String AnalyticsV4_Screen_Upgrade = "/V4/Upgrade";
    String AnalyticsV4_Screen_UpgradeMandatory = "/V4/UpgradeMandatory";
    String AnalyticsV4_Screen_UpgradeFromMp3 = "/V4/UpgradeFromMp3";
    String AnalyticsV4_Screen_ServicePicker = "/v4/PM/ServicePicker";
    String AnalyticsV4_Screen_ScanningProgress = "/v4/PM/ScanningProgress";
    String AnalyticsV4_Screen_Dashboard = "/v4/PM/Dashboard";
    String AnalyticsV4_Screen_AppleDisclaimerDialog = "/v4/PM/AppleDisclaimerDialog";
    String AnalyticsV4_Screen_Filter = "/v4/PM/Filter";
    String AnalyticsV4_Screen_Menu = "/v4/PM/Menu";
    String AnalyticsV4_Screen_MyAccount = "/v4/PM/MyAccount";
    String AnalyticsV4_Screen_ScanNow = "/v4/PM/ScanNow";
    String AnalyticsV4_Screen_ApkCrowdSourcingExplained = "/v4/PM/ApkCrowdSourcing/Explained";
    String AnalyticsV4_Screen_RiskFactorConceptExplained = "/v4/PM/RiskScoreConceptExplained";
    String AnalyticsV4_Screen_RiskFactorExplained = "/v4/PM/RiskScoreExplained";
    String AnalyticsV4_Screen_RiskLevelExplained = "/v4/PM/RiskLevelExplained";
    String AnalyticsV4_Screen_UserActionExplained = "/v4/PM/UserActionsExplained";
    String AnalyticsV4_Screen_MultiUninstallDialog = "/v4/PM/MultiUninstallDialog";
    String AnalyticsV4_Screen_Share = "/v4/PM/Share";
    String AnalyticsV4_Screen_Rate = "/v4/PM/Rate";
    /**
     * Differs from Rate above only by the trailing slash, so an exact comparison treats the two as
     * separate values.
     */
    String AnalyticsV4_Screen_RateCard = "/v4/PM/Rate/";
    String AnalyticsV4_Screen_ScriptRegexBug = "/v4/PM/ScriptRegexBug";
    String AnalyticsV4_Screen_Settings = "/v4/PM/Settings";
    String AnalyticsV4_Screen_LanguageSelection = "/v4/PM/LanguageSelection";
    String AnalyticsV4_Screen_NotificationPolicy = "/v4/PM/NotificationPolicySelection";
    String AnalyticsV4_Screen_About = "/v4/PM/About";
    String AnalyticsV4_Screen_Report = "/v4/PM/Report";
    /**
     * Lies outside the /v4/PM prefix that most screens share; the /v4/Hikari screens below are
     * outside it too.
     */
    String AnalyticsV4_Screen_WebPage = "/v4/WebPage/%s";
    public static final String AnalyticsV4_Screen_CreateAccount = "/v4/Hikari/CreateAccount/%s";
    public static final String AnalyticsV4_Screen_LoginAccount = "/v4/Hikari/LoginAccount/%s";
    public static final String AnalyticsV4_Screen_Hikari_AutoScreen = "/v4/Hikari/AutoScreen/%s";
    public static final String AnalyticsV4_Screen_Hikari_LogoutDialog = "/v4/Hikari/%s/Logout/Dialog";
    public static final String AnalyticsV4_Screen_Hikari_Support = "/v4/Hikari/Support";
    /**
     * Each Partner_ screen here holds exactly the same string as the matching constant above it,
     * so either name yields the same path.
     */
    String AnalyticsV4_Screen_Partner_CreateAccount = "/v4/Hikari/CreateAccount/%s";
    String AnalyticsV4_Screen_Partner_LoginAccount = "/v4/Hikari/LoginAccount/%s";
    String AnalyticsV4_Screen_Partner_AutoScreen = "/v4/Hikari/AutoScreen/%s";
    String AnalyticsV4_Screen_Partner_LogoutDialog = "/v4/Hikari/%s/Logout/Dialog";
    String AnalyticsV4_Screen_Partner_Support = "/v4/Hikari/Support";
    /**
     * RTE_Form and RTE_Main share one value, so these two screens produce the same path.
     */
    String AnalyticsV4_Screen_RTE_Form = "/v4/RTE/Main";
    String AnalyticsV4_Screen_RTE_Main = "/v4/RTE/Main";
    String AnalyticsV4_Screen_Subscribe = "/v4/Screen/Subscribe";
    /// /v4/PM/PurchaseSubscription/Annual
    String AnalyticsV4_Screen_PurchaseSubscriptionAnnual = "/v4/PM/PurchaseSubscription/Annual";
    /**
     * Each of these four values extends the Annual path by one more segment, so a prefix match on
     * the Annual path also covers them.
     */
    String AnalyticsV4_Screen_PurchaseSubscriptionAnnualCancelled = "/v4/PM/PurchaseSubscription/Annual/Cancelled";
    String AnalyticsV4_Screen_PurchaseSubscriptionAnnualPurchaseClicked = "/v4/PM/PurchaseSubscription/Annual/PurchaseClicked";
    String AnalyticsV4_Screen_PurchaseSubscriptionAnnualPurchaseCompleted = "/v4/PM/PurchaseSubscription/Annual/PurchaseCompleted";
    String AnalyticsV4_Screen_PurchaseSubscriptionAnnualPurchaseRestored = "/v4/PM/PurchaseSubscription/Annual/PurchaseRestored";

    //// ------------- /v4 Types ----------------;
    String AnalyticsV4_Type_PickRecommendedApp = "Recommended Apps";
    String AnalyticsV4_Type_Edit = "Edit";
    String AnalyticsV4_Type_Remove = "Remove";
    String AnalyticsV4_Type_Keep = "Keep";
    String AnalyticsV4_Type_LoginExpired = "Login Expired";
    String AnalyticsV4_Type_NewApp = "New App";
    String AnalyticsV4_Type_RiskLevel = "RiskLevel";
    String AnalyticsV4_Type_NewPermission = "New Permission";
    String AnalyticsV4_Type_Flag = "Flag";
    String AnalyticsV4_Type_Category = "Category";
    String AnalyticsV4_Type_Help = "Help";
    String AnalyticsV4_Type_LiveProtection = "Live Protection";
    String AnalyticsV4_Type_WhatsNew = "WhatsNew";
    String AnalyticsV4_Type_UpgradeMandatory = "UpgradeMandatory";
    String AnalyticsV4_Type_UpgradeFromMp3 = "UpgradeFromMp3";
    String AnalyticsV4_Type_AddService = "Add Service";

    //// ------------- /v4 Objects ----------------;
    String AnalyticsV4_Object_AppDetails = "AppDetails";
    String AnalyticsV4_Object_ServicePicker = "ServicePicker";
    String AnalyticsV4_Object_AppsList = "AppsList";
    String AnalyticsV4_Object_Dashboard = "Dashboard";
    String AnalyticsV4_Object_Splash = "Splash";

    //// ------------- /v4 Actions ----------------;
    String AnalyticsV4_Action_Distrust = "/v4/PM/Distrust/%s";
    String AnalyticsV4_Action_DistrustAll = "/v4/PM/DistrustAll";
    String AnalyticsV4_Action_DistrustMulti = "/v4/PM/DistrustMulti/%s";
    String AnalyticsV4_Action_Revoke = "/v4/PM/Revoke";
    String AnalyticsV4_Action_RevokeAll = "/v4/PM/RevokeAll";
    String AnalyticsV4_Action_RevokeMulti = "/v4/PM/RevokeMulti/%s";
    String AnalyticsV4_Action_Trust = "/v4/PM/Trust/%s";
    String AnalyticsV4_Action_TrustAll = "/v4/PM/TrustAll";
    String AnalyticsV4_Action_TrustMulti = "/v4/PM/TrustMulti/%s";
    String AnalyticsV4_Action_Edit = "/v4/PM/AppDetails/Edit";
    String AnalyticsV4_Action_ApkCrowdSourcingState = "/v4/PM/ApkCrowdSourcingState/%s";
    String AnalyticsV4_Action_LiveNotificationState = "/v4/PM/LiveNotificationState/%s";
    String AnalyticsV4_Action_MenuHelp = "/v4/PM/Menu/Help";
    String AnalyticsV4_Action_MenuSettings = "/v4/PM/Menu/Settings";
    String AnalyticsV4_Action_MenuProtect = "/v4/PM/Menu/Protect";
    /**
     * Puts Menu after Share, unlike the other menu actions, which use /v4/PM/Menu/ followed by the
     * item name.
     */
    String AnalyticsV4_Action_MenuShare = "/v4/PM/Share/Menu";
    String AnalyticsV4_Action_MenuClean = "/v4/PM/Menu/Clean";
    String AnalyticsV4_Action_MenuUpgrade = "/v4/PM/Menu/Upgrade";
    /**
     * MenuItem_MyAccount, MenuMyAccount and Partner_MenuItem_MyAccount all hold this same string,
     * and Partner_MenuItem_CreateAccount equals MenuItem_CreateAccount below.
     */
    String AnalyticsV4_Action_MenuItem_MyAccount = "/v4/PM/Menu/MyAccount";
    String AnalyticsV4_Action_MenuMyAccount = "/v4/PM/Menu/MyAccount";
    String AnalyticsV4_Action_MenuItem_CreateAccount = "/v4/PM/Menu/CreateAccount";
    String AnalyticsV4_Action_MenuItem_JoinBeta = "/v4/PM/Menu/JoinBeta";
    String AnalyticsV4_Action_SelectionViaIcon = "/v4/PM/AppsList/Selection/Icon";
    String AnalyticsV4_Action_SelectionViaClick = "/v4/PM/AppsList/Selection/Click";
    String AnalyticsV4_Action_SelectionViaLongClick = "/v4/PM/AppsList/Selection/LongClick";
    /**
     * Takes two arguments in order, one at each marker; formatting with "A" and "B" gives
     * /v4/PM/A/AlternativeApps/Clicked/AppId/B.
     */
    String AnalyticsV4_Action_AlternativeAppsClickedAppId = "/v4/PM/%s/AlternativeApps/Clicked/AppId/%s";
    String AnalyticsV4_Action_AlternativeAppsClickedCount = "/v4/PM/%s/AlternativeApps/Clicked/Count/%s";
    String AnalyticsV4_Action_AlternativeAppsScrolled = "/v4/PM/%s/AlternativeApps/Scrolled/%s";
    String AnalyticsV4_Action_NotificationNewApps_Clicked = "/v4/PM/Notification/NewApp/Clicked/%s";
    String AnalyticsV4_Action_NotificationNewApps_Cancelled = "/v4/PM/Notification/NewApp/Cancelled/%s";
    String AnalyticsV4_Action_NotificationNewApps_MoreInfo = "/v4/PM/Notification/NewApp/MoreInfo/%s";
    String AnalyticsV4_Action_NotificationNewApps_Trusted = "/v4/PM/Notification/NewApp/Trusted/%s";
    String AnalyticsV4_Action_NewPermissions_Clicked = "/v4/PM/Notification/NewPermissions/Clicked/%s";
    String AnalyticsV4_Action_NewPermissions_Cancelled = "/v4/PM/Notification/NewPermissions/Cancelled/%s";
    String AnalyticsV4_Action_NewPermissions_MoreInfo = "/v4/PM/Notification/NewPermissions/MoreInfo/%s";
    String AnalyticsV4_Action_NewPermissions_Trusted = "/v4/PM/Notification/NewPermissions/Trusted/%s";
    /**
     * Both login-expired actions take two arguments, filled left to right, e.g. "A" and "B" give
     * /v4/PM/Notification/LoginExpired/Clicked/A/B.
     */
    String AnalyticsV4_Action_LoginExpired_Clicked = "/v4/PM/Notification/LoginExpired/Clicked/%s/%s";
    String AnalyticsV4_Action_LoginExpired_Cancelled = "/v4/PM/Notification/LoginExpired/Cancelled/%s/%s";
    String AnalyticsV4_Action_LiveProtection_Clicked = "/v4/PM/Notification/LiveProtection/Clicked";
    String AnalyticsV4_Action_WhatsNew_Clicked = "/v4/PM/Notification/WhatsNew/Clicked";
    String AnalyticsV4_Action_WhatsNew_Cancelled = "/v4/PM/Notification/WhatsNew/Cancelled";
    String AnalyticsV4_Action_UpgradeMandatory_Clicked = "/v4/PM/Notification/UpgradeMandatory/Clicked/%s";
    String AnalyticsV4_Action_UpgradeFromMp3_Clicked = "/v4/PM/Notification/UpgradeFromMp3/Clicked/%s";
    String AnalyticsV4_Action_UpgradeFromMp3_Cancelled = "/v4/PM/Notification/UpgradeFromMp3/Cancelled/%s";
    String AnalyticsV4_Action_UpgradeMandatory_Cancelled = "/v4/PM/Notification/UpgradeMandatory/Cancelled/%s";
    /**
     * Two arguments fill the last two segments of the path.
     */
    String AnalyticsV4_Action_UninstallLessSaferApp = "/v4/PM/Notification/UninstallLessSaferApp/%s/%s";
    String AnalyticsV4_Action_AppsListTypeChanged = "/v4/PM/AppsListType/%s";
    String AnalyticsV4_Action_FilterByAllAccount = "/v4/PM/Menu/AllAccounts";
    String AnalyticsV4_Action_FilterByAccount = "/v4/PM/Menu/Accounts/%s";
    String AnalyticsV4_Action_FilterSelectedService = "/v4/PM/Filter/Selected/%s";
    String AnalyticsV4_Action_ServicePicked = "/v4/PM/ServicePicked/%s/%s";
    String AnalyticsV4_Action_OpenAppDetails = "/v4/PM/OpenAppDetails/%s/%s";
    String AnalyticsV4_Action_OpenAppsList = "/v4/PM/OpenAppsList/%s";
    String AnalyticsV4_Action_RateCard_Enjoying = "/v4/PM/Rate/Enjoying";
    String AnalyticsV4_Action_RateCard_Enjoying_RateAtStore = "/v4/PM/Rate/Enjoying/RateAtStore";
    String AnalyticsV4_Action_RateCard_Enjoying_Dismiss = "/v4/PM/Rate/Enjoying/Dismiss";
    String AnalyticsV4_Action_RateCard_NotEnjoying = "/v4/PM/Rate/NotEnjoying";
    String AnalyticsV4_Action_RateCard_NotEnjoying_Feedback = "/v4/PM/Rate/NotEnjoying/Feedback";
    String AnalyticsV4_Action_RateCard_NotEnjoying_Dismiss = "/v4/PM/Rate/NotEnjoying/Dismiss";
    String AnalyticsV4_Action_CategoryExpanded = "/v4/PM/PermissionsExpanded";
    String AnalyticsV4_Action_RevokeShare = "/v4/PM/Share/Revoke/%s";
    /**
     * These five are bare words, not paths. Cancelled and Clicked hold the same text as
     * Status_Cancelled and Status_Clicked further down.
     */
    String AnalyticsV4_Action_Triggered = "Triggered";
    String AnalyticsV4_Action_Trusted = "Trusted";
    String AnalyticsV4_Action_Clicked = "Clicked";
    String AnalyticsV4_Action_Cancelled = "Cancelled";
    String AnalyticsV4_Action_MoreInfo = "More Info";
    String AnalyticsV4_Action_ContactSupport = "/v4/PM/ContactSupport";
    String AnalyticsV4_Action_SuggestAService = "/v4/PM/OpenSuggestService";
    String AnalyticsV4_Action_SuggestAServiceContent = "/v4/PM/SuggestService/%s";
    String AnalyticsV4_Action_RecommendationPolicySelected = "/v4/PM/RecommendationPolicySelection/%s";
    String AnalyticsV4_Action_NotificationPolicySelected = "/v4/PM/NotificationPolicySelection/%s";
    String AnalyticsV4_Action_FamilyHubBait_SentEmail = "/v4/PM/FamilyHubBait/SentEmail";
    String AnalyticsV4_Action_About_FacebookClicked = "/v4/PM/About/FacebookClicked";
    /**
     * The value spells Sendfeedback with a lower-case f, unlike the constant name; any consumer
     * sees the value, not the name.
     */
    String AnalyticsV4_Action_About_SendFeedbackClicked = "/v4/PM/About/SendfeedbackClicked";
    String AnalyticsV4_Action_About_TwitterClicked = "/v4/PM/About/TwitterClicked";

    /**
     * Hikari_ and Partner_ hold the same path, while the Naranya action uses its own /v4/Naranya
     * prefix.
     */
    String AnalyticsV4_Action_Hikari_MyAccount_Support = "/v4/Hikari/MyAccount/Support";
    String AnalyticsV4_Action_Partner_MyAccount_Support = "/v4/Hikari/MyAccount/Support";
    String AnalyticsV4_Action_Naranya_MyAccount_Support = "/v4/Naranya/MyAccount/Support";
    String AnalyticsV4_Action_Naranya_Subscription_Cancel = "/v4/Naranya/SubscriptionCancel";

    /**
     * The two constants hold one identical path, so these events share a single value.
     */
    String AnalyticsV4_Action_Hikari_Notification_OrganicSubscriptionExpired_Clicked = "/v4/Hikari/Notification/OrganicSubscriptionExpired/Clicked/%s";
    String AnalyticsV4_Action_Partner_Notification_OrganicSubscriptionExpired_Clicked = "/v4/Hikari/Notification/OrganicSubscriptionExpired/Clicked/%s";

    /**
     * CreateAccount_Submit equals Partner_CreateAccount_Submit and LoginAccount_Submit equals
     * Partner_LoginAccount_Submit; the ForgotPassword and Purchase pairs below match the same way.
     */
    String AnalyticsV4_Action_CreateAccount_Submit = "/v4/Hikari/CreateAccount/%s/Submit";
    String AnalyticsV4_Action_LoginAccount_Submit = "/v4/Hikari/LoginAccount/%s/Submit";
    String AnalyticsV4_Action_LoginAccount_ForgotPassword = "/v4/Hikari/LoginAccount/%s/ForgotPassword";
    String AnalyticsV4_Action_Hikari_AccountLogin_Purchase = "/v4/Hikari/AccountLogin/Purchase";
    String AnalyticsV4_Action_Partner_LoginAccount_ForgotPassword = "/v4/Hikari/LoginAccount/%s/ForgotPassword";
    String AnalyticsV4_Action_Partner_AccountLogin_Purchase = "/v4/Hikari/AccountLogin/Purchase";
    // /v4/PR/PurchaseSubscription/Annual/MenuItem/Restore
    String AnalyticsV4_Action_MenuItem_RestoreRevokeSubscription = "/v4/PR/PurchaseSubscription/Annual/MenuItem/Restore";

    String AnalyticsV4_Action_Naranya_SubscribeButtonClicked = "/v4/Naranya/SubscribeButtonClicked";


    String AnalyticsV4_Action_Partner_MenuItem_MyAccount = "/v4/PM/Menu/MyAccount";
    String AnalyticsV4_Action_Partner_MenuItem_CreateAccount = "/v4/PM/Menu/CreateAccount";

    String AnalyticsV4_Action_Partner_MenuItem_Support = "/v4/Hikari/Menu/Support";
    String AnalyticsV4_Action_Hikari_MenuItem_Support = "/v4/Hikari/Menu/Support";

    String AnalyticsV4_Action_Partner_CreateAccount_Submit = "/v4/Hikari/CreateAccount/%s/Submit";
    String AnalyticsV4_Action_Partner_LoginAccount_Submit = "/v4/Hikari/LoginAccount/%s/Submit";

    /**
     * Starts with /V4 like the matching upgrade screens, not with /v4.
     */
    String AnalyticsV4_Action_UpgradeMandatory_UpgradeButton_Clicked = "/V4/UpgradeMandatory/UpgradeButtonClicked";
    String AnalyticsV4_Action_UpgradeFromMp3_UpgradeButton_Clicked = "/V4/UpgradeFromMp3/UpgradeButtonClicked";

    String AnalyticsV4_Action_Naranya_Subscription_Check = "/v4/Naranya/SubscriptionCheck/%s";

    // ------------- /v4/AutoAction ----------------;
    String AnalyticsV4_AutoAction_ScanningServiceConnected = "/v4/AutoAction/ScanningServiceConnected";
    String AnalyticsV4_AutoAction_ScanningServiceCreated = "/v4/AutoAction/ScanningServiceCreated";
    String AnalyticsV4_AutoAction_ScanningServiceDestroyed = "/v4/AutoAction/ScanningServiceDestroyed";
    String AnalyticsV4_AutoAction_ScanningServiceDisconnected = "/v4/AutoAction/ScanningServiceDisconnected";
    String AnalyticsV4_AutoAction_ScanningServiceStarted = "/v4/AutoAction/ScanningServiceStarted";

    // ------------- /v4 Results ----------------;
    String AnalyticsV4_Result_ReportSuccess = "/v4/PM/Report/Success";
    String AnalyticsV4_Result_ReportError = "/v4/PM/Report/Error/%s";
    String AnalyticsV4_Result_RevokeSuccess = "/v4/PM/Revoke/Success/%s";
    String AnalyticsV4_Result_RevokeCompleted = "/v4/PM/Revoke/Completed/%s";
    String AnalyticsV4_Result_RevokeCancelledBeforeProgress = "/v4/PM/Revoke/Cancelled/BeforeProgress/%s";
    String AnalyticsV4_Result_RevokeCancelledInProgress = "/v4/PM/Revoke/Cancelled/InProgress/%s";
    String AnalyticsV4_Result_RevokeCancelled = "/v4/PM/Revoke/Cancelled";
    /**
     * Takes three arguments in order; formatting with "A", "B" and "C" gives
     * /v4/PM/Revoke/Error/A/B/C.
     */
    String AnalyticsV4_Result_RevokeError = "/v4/PM/Revoke/Error/%s/%s/%s";
    String AnalyticsV4_Result_ShareWithApp = "/v4/PM/Share/%s";
    /**
     * Uses ServiceLogIn with a capital I, while the login screen uses ServiceLogin, so a
     * case-sensitive match on one misses the other.
     */
    String AnalyticsV4_Result_LoginCompleted = "/v4/PM/ServiceLogIn/%s/Completed";
    String AnalyticsV4_Result_LoginCompletedCount = "/v4/PM/ServiceLogIn/%s/Completed/%s";
    /**
     * Uses /v4/Menu/ without the PM segment that the other rate paths carry.
     */
    String AnalyticsV4_Result_Rate = "/v4/Menu/Rate/%s";
    String AnalyticsV4_Result_AppleDisclaimerDialog = "/v4/PM/AppleDisclaimerDialog/%s";
    /**
     * Each Partner_ result here has the same value as its Hikari_ or unprefixed partner, so the
     * two names cannot be told apart by their output.
     */
    String AnalyticsV4_Result_Partner_CreateAccount = "/v4/Hikari/CreateAccount/Result/%s/%s";
    String AnalyticsV4_Result_CreateAccount = "/v4/Hikari/CreateAccount/Result/%s/%s";
    String AnalyticsV4_Result_Partner_Heartbeat = "/v4/Hikari/Heartbeat/%s/%s";
    String AnalyticsV4_Result_Hikari_Heartbeat = "/v4/Hikari/Heartbeat/%s/%s";
    /**
     * Takes one argument, while LoginAccount further down takes two, so the two constants are not
     * interchangeable despite their similar names.
     */
    String AnalyticsV4_Result_Hikari_LoginAccount = "/v4/Hikari/LoginAccount/Result/%s";
    String AnalyticsV4_Result_Partner_LoginAccount = "/v4/Hikari/LoginAccount/Result/%s";
    /**
     * The first marker sits in the middle of the path, e.g. "A" and "B" give
     * /v4/Hikari/A/Logout/Result/B.
     */
    String AnalyticsV4_Result_Hikari_Logout = "/v4/Hikari/%s/Logout/Result/%s";
    String AnalyticsV4_Result_Partner_Logout = "/v4/Hikari/%s/Logout/Result/%s";
    String AnalyticsV4_Result_Hikari_LogoutDialog = "/v4/Hikari/%s/Logout/Dialog/%s";
    String AnalyticsV4_Result_Partner_LogoutDialog = "/v4/Hikari/%s/Logout/Dialog/%s";
    String AnalyticsV4_Result_Partner_Organic_PurchaseStatus = "/v4/Hikari/Organic/Purchase/%s";
    String AnalyticsV4_Result_Hikari_Organic_PurchaseStatus = "/v4/Hikari/Organic/Purchase/%s";
    String AnalyticsV4_Result_LoginAccount = "/v4/Hikari/LoginAccount/Result/%s/%s";

    // Naranya
    String AnalyticsV4_Result_Naranya_SubscribtionCompleted = "/v4/Naranya/SubscriptionCompleted/%s";
    String AnalyticsV4_Result_Naranya_Subscription_Cancel = "/v4/Naranya/SubscriptionCancel/%s";


    // ------------- /v4 Errors ----------------;
    String AnalyticsV4_Error_ServerError = "/V4/ApiError/ServerError/%s/%s";
    String AnalyticsV4_Error_UpgradeBugFixNotWorking = "/V4/UpgradeBugFixError/%s";

    // ------------- /v4 Scan types ----------------;
    String AnalyticsV4_ScanType_Background = "Background";
    String AnalyticsV4_ScanType_FirstTime = "FirstTime";
    String AnalyticsV4_ScanType_Relogin = "Relogin";

    // ------------- /v4 Screens ----------------;
    String AnalyticsV4_Screen_FamilyHubBait = "/v4/PM/FamilyHubBait";

    // ------------- /v4 Naranya Screens ----------------;
    public static final String AnalyticsV4_Screen_Naranya_Permission_Status = "/v4/Naranya/Permission/%s/%s";
    public static final String AnalyticsV4_Screen_Naranya_PermissionRationale = "/v4/Naranya/PermissionRationale/%s/%s";
    public static final String AnalyticsV4_Screen_Naranya_MyAccount = "/v4/Naranya/MyAccount";
    public static final String AnalyticsV4_Screen_Naranya_Onboarding = "/v4/Naranya/SubscriptionScreen";




    // --------------- Debug ---------------------
    // NetworkError
    String AnalyticsV4_Debug_NetworkError = "/v4/Debug/NetworkError/%s/%s";

    // ------------- /v4 Statuses ----------------;
    String AnalyticsV4_Status_Completed = "Completed";
    String AnalyticsV4_Status_Cancelled = "Cancelled";
    String AnalyticsV4_Status_Failed = "Failed";
    String AnalyticsV4_Status_Clicked = "Clicked";
    String AnalyticsV4_Status_OK = "OK";
    String AnalyticsV4_Status_Opened = "Open";
    String AnalyticsV4_Status_Closed = "Close";
    /**
     * Carries a Stage_ prefix but sits among the statuses and is likewise a bare word.
     */
    String AnalyticsV4_Stage_ClickedBuy = "ClickedBuy";
    String AnalyticsV4_Status_Viewed = "Viewed";
    String AnalyticsV4_Status_Restored = "Restored";

    /**
     * Takes one argument; the Type_RiskLevel label holds only the word RiskLevel, with no path.
     */
    String AnalyticsV4_State_RiskLevel = "/v4/PM/RiskLevel/%s";




    // ------------- /v4/PM ----------------;
    String AnalyticsV4_Edit_Setting = "/v4/PM/AppDetails/Edit/Setting";
    String AnalyticsV4_Edit_Setting_Permissions = "/v4/PM/AppDetails/Edit/Permissions";
    /**
     * Replaces the Permissions segment with Close, so the close path is not an extension of the
     * permissions path.
     */
    String AnalyticsV4_Edit_Setting_Permissions_Close = "/v4/PM/AppDetails/Edit/Close";

    /**
     * Both names hold the same one-argument path.
     */
    String AnalyticsV4_Notification_Partner_Organic_SubscriptionExpired = "/v4/Hikari/Notification/SubscriptionExpired/%s";
    String AnalyticsV4_Notification_Hikari_Organic_SubscriptionExpired = "/v4/Hikari/Notification/SubscriptionExpired/%s";


    /**
     * Plain Yes and No words with no path or markers.
     */
    String AnalyticsV4_Parameter_Yes = "Yes";
    String AnalyticsV4_Parameter_No = "No";

    String AnalyticsV4_Notification_WhatsNew = "/v4/PM/Notification/WhatsNew";
    String AnalyticsV4_Notification_NewAppWithAlternatives = "/v4/PM/Notification/NewAppWithAlternatives";
    String AnalyticsV4_Notification_LiveProtection = "/v4/PM/Notification/LiveProtection";
    /**
     * Takes two arguments, with the same shape as the LoginExpired action paths.
     */
    String AnalyticsV4_Notification_LoginExpired = "/v4/PM/Notification/LoginExpired/%s/%s";
    String AnalyticsV4_Notification_NewApps = "/v4/PM/Notification/NewApp/%s";
    String AnalyticsV4_Notification_NewPermissions = "/v4/PM/Notification/NewPermissions/%s";
    String AnalyticsV4_Notification_UpgradeMandatory = "/v4/PM/Notification/UpgradeMandatory/%s";
    String AnalyticsV4_Notification_UpgradeFromMp3 = "/v4/PM/Notification/UpgradeFromMp3/%s";
    String AnalyticsV4_Notification_SaferAppInstalled = "/v4/PM/Notification/SaferAppInstalled/%s/%s";
    /**
     * These two actions have no markers and are complete paths, while NewApps and several other
     * notification paths here take arguments.
     */
    String AnalyticsV4_Action_NewAppWithAlternatives_Cancelled = "/v4/PM/Notification/NewAppWithAlternatives/Cancelled";
    String AnalyticsV4_Action_SaferAppInstalled_Cancelled = "/v4/PM/Notification/SaferAppInstalled/Cancelled";
}
