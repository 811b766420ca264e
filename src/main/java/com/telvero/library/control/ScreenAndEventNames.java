/*
 * Fixed labels reported to analytics for screens and widget actions, each constant carrying the
 * exact text that getName returns. Fragments pass getName() to IntegraApp.sendScreenToAnalytics,
 * as the two fragments here do with BSRedsysCallScreen and RefundWarning. Analytics receives the
 * label text, not the constant name, so renaming a constant leaves reports unchanged, while
 * editing its string changes what is recorded.
 */
package com.telvero.library.control;

public enum ScreenAndEventNames {
    PauseState("Pause"),
    NotificationsScreen("Notifications Screen"),
    QuickBasicUserInformationFragment("Basic User Info Screen"),
    CardValidationScreen("Card Validation Screen"),
    LegalTermsScreen("Legal Terms Screen"),
    NewUserSuccessScreen("New User Success Screen"),
    NewUserConfirmErrorScreen("New User Confirm Error Screen"),
    NewUserOsSecurityIssueScreen("New User Android Security Screen"),
    TransactionDeclinedScreen("Transation Declined Screen"),
    ConfirmUserBalanceErrorScreen("Confirm User Balance Error Screen"),
    ForgotPasswordScreen("Forgot Password Screen"),
    UpdateScreen("Update Screen"),
    LoginScreen("Login Screen"),
    CardReplacementScreen("Card Replacement Screen"),
    OperationCurrentScreen("Operations Current Screen"),
    UnparkPlateSelectionScreen("Unpark Plate Selection Screen"),
    UnparkSummaryScreen("Unpark Summary Screen"),
    PlateSelectionScreen("Plate Selection Screen"),
    PlateManagementScreen("Plate Management Screen"),
    ParkingScreen("Parking Screen"),
    ParkingByQRCodeScreen("Parking By QRCode Screen"),
    ParkingSummaryInfoScreen("Parking Summary Info Screen"),
    ParkingReceiptScreen("Parking Receipt Screen"),
    ZoneSectorSelectionScreen("Zone/Sector Selection Screen"),
    TimeSelectionScreen("Time Selection Screen"),
    ParkingParamsContainerFragment("Parking Params Screen"),
    OcupationScreen("Ocupation Screen"),
    StripeCallScreen("Stripe Call Screen"),
    IecisaCallScreen("Iecisa Call Screen"),
    /**
     * This label joins words with underscores where other multi-word labels use spaces; reports
     * use exactly this text.
     */
    BSRedsysCallScreen("BSRedsys_Call_Screen"),
    ChargeAuthorizedScreen("Charge Authorized Screen"),
    PlateCreationScreen("Plate Creation Screen"),
    TicketMenuScreen("Ticket Menu Screen"),
    PayTicketByNumberScreen("Pay Ticket By Number Screen"),
    PayTicketByQRCodeScreen("Pay Ticket By QRCode Screen"),
    TicketSummaryInfoScreen("Ticket Summary Info Screen"),
    TicketReceiptScreen("Ticket Receipt Screen"),
    RechargeByQRCodeScreen("Recharge By QRCode Screen"),
    OperationFailure("Operation Failure"),
    WebViewScreen("WebView Screen"),
    UserSettingsMyAccount("User Settings My Account Screen"),
    UserSettingsModifyPhone("User Settings Modify Phone Screen"),
    UserSettingsModifyEmail("User Settings Modify Email Screen"),
    UserSettingsModifyBillingAddress("User Settings Modify Billing Address Screen"),
    UserSettingsLegalTerms("User Settings Legal Terms Screen"),
    UserSettingsParkingEndAlarmFragment("User Settings Parking End Alarm Screen"),
    CityNotFound("City Not Found Screen"),
    InvalidParkingLocation("Invalid Parking Location Screen"),
    SubscriptionType("Subscription Type Screen"),
    PaymentMethod("Payment Method Screen"),
    InvalidPaymentMethod("Invalid Payment Method Screen"),
    MainMenu("Main Menu Screen"),
    CrossExtensionError("Cross Extension Error Screen"),
    RefundWarning("Refund Warning Screen"),
    /**
     * These two constants label widget actions rather than screens, and their text follows the
     * same pattern.
     */
    WidgetExtendParking("Widget Extend Parking Action"),
    WidgetLeaveParking("Widget Leeave Parking Action");

    /**
     * Label sent to analytics, set once per constant by the constructor.
     */
    private final String name;

    ScreenAndEventNames(String name) {
        this.name = name;
    }

    /**
     * Returns the analytics label, which can differ from the constant's name(); e.g. RefundWarning
     * gives "Refund Warning Screen".
     */
    public String getName() {
        return name;
    }
}
