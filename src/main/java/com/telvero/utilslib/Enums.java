/*
 * Groups the app's coded enumerations as public nested enums, each constant carrying an int code
 * exposed by getValue. Several enums turn a code back into a constant with fromInteger. The
 * unknown-code result differs between enums: some return null and others return a None constant.
 * The codes are not contiguous, so a code is never an ordinal.
 */
package com.telvero.utilslib;

public class Enums {

    /**
     * The codes have gaps (100, 200, 300, 400, 600, 800), so ordinal() and getValue() differ;
     * persist getValue().
     */
    public enum MainMenuOptions {
        HorizontalLine(50),
        VerticalLine(51),
        ParkWithLicensePlate(100),
        UnparkWithLicensePlate(200),
        TicketPayment(300),
        Occupation(400),
        ChangeCard(600),
        Settings(800),
        OperationsCurrent(1000),
        OperationsHistoric(1001);

        private int value;

        private MainMenuOptions(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any code not listed, such as 500 or 700, returns null, and callers must handle that.
         */
        public static MainMenuOptions fromInteger(int x) {
            switch (x) {
                case 50:
                    return HorizontalLine;
                case 51:
                    return VerticalLine;
                case 100:
                    return ParkWithLicensePlate;
                case 200:
                    return UnparkWithLicensePlate;
                case 300:
                    return TicketPayment;
                case 400:
                    return Occupation;
                case 600:
                    return ChangeCard;
                case 800:
                    return Settings;
                case 1000:
                    return OperationsCurrent;
                case 1001:
                    return OperationsHistoric;
            }
            return null;
        }
    }


    /**
     * No fromInteger exists here; the codes jump from 3 to 7, so decoding needs a loop over
     * values() comparing getValue().
     */
    public enum OperationSourceType {
        InternMobilePaymentCreditCard(1),
        ExternalParkingMeter(2),
        ExternalMobilePayment(3),
        InternMobilePaymentCash(7),
        InternMobilePaymentCoupon(8);

        private int value;

        private OperationSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * BSREDSYS is 8, not 5, so the codes do not follow declaration order.
     */
    public enum CreditCardProvider {
        EKASHU(1),
        IECISA(2),
        ELAVON(3),
        STRIPE(4),
        BSREDSYS(8);

        private int value;

        private CreditCardProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives the decimal code as text, for example BSREDSYS yields "8".
         */
        public String getValueAsString() {
            return String.valueOf(value);
        }

        /**
         * Codes 5, 6 and 7 and anything outside the listed ones return null.
         */
        public static CreditCardProvider fromInteger(int x) {
            switch (x) {
                case 1:
                    return EKASHU;
                case 2:
                    return IECISA;
                case 3:
                    return ELAVON;
                case 4:
                    return STRIPE;
                case 8:
                    return BSREDSYS;
            }
            return null;
        }
    }

    /**
     * Codes run from 0 to 3 in declaration order; anything else returns null from fromInteger.
     */
    public enum PaymentMethodRegistrationMode {
        NEW_USER(0),
        CARD_CHANGE(1),
        NEW_CARD(2),
        CARD_VALIDATION(3);

        private int value;

        private PaymentMethodRegistrationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PaymentMethodRegistrationMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return NEW_USER;
                case 1:
                    return CARD_CHANGE;
                case 2:
                    return NEW_CARD;
                case 3:
                    return CARD_VALIDATION;
            }
            return null;
        }
    }

    /**
     * Has no reverse lookup; code 0 is Skipped and 1 is CreditCard.
     */
    public enum ePaymentMethod {
        Skipped(0),
        CreditCard(1);

        private int value;

        private ePaymentMethod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Shares the Skipped(0) convention with ePaymentMethod but, like it, has no fromInteger.
     */
    public enum eSubscriptionType {
        Skipped(0),
        Prepayment(1),
        Pertransaction(2);

        private int value;

        private eSubscriptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum eBalanceType {
        Money(1),
        Time(2);

        private int value;

        private eBalanceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 and 2 map; 0 or any other code returns null.
         */
        public static eBalanceType fromInteger(int x) {
            switch (x) {
                case 1:
                    return Money;
                case 2:
                    return Time;
            }
            return null;
        }
    }

    /**
     * Identification of each type of Notification.
     * <code>None(0)</code>,
     * <code>Fine(1)</code>,
     * <code>ParkingExhausted(2)</code>,
     * <code>Parked(3)</code>,
     * <code>ForgotPassword(4)</code>
     * <code>LeaveParking(5)</code>
     */
    public enum eNotificationsType {
        None(0),
        Fine(1),
        ParkingExhausted(2),
        Parked(3),
        ForgotPassword(4),
        LeaveParking(5);

        private int value;

        private eNotificationsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlike the null-returning lookups above, an unknown code falls back to None, so
         * fromInteger(9) and fromInteger(0) give the same constant.
         */
        public static eNotificationsType fromInteger(int x) {
            switch (x) {
                case 0:
                    return None;
                case 1:
                    return Fine;
                case 2:
                    return ParkingExhausted;
                case 3:
                    return Parked;
                case 4:
                    return ForgotPassword;
                case 5:
                    return LeaveParking;
            }
            return None;
        }
    }

    /**
     * Controls what polygons are drawn on a map<br>
     * <code>None(0)</code>,
     * <code>Sectors(1)</code>,
     * <code>StreetSections(2)</code>
     */
    public enum eParkingMapMode {
        None(0),
        Sectors(1),
        StreetSections(2);

        private int value;

        private eParkingMapMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes fall back to None, so an unexpected value draws no polygons instead of
         * yielding null.
         */
        public static eParkingMapMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return None;
                case 1:
                    return Sectors;
                case 2:
                    return StreetSections;
            }
            return None;
        }
    }
}
