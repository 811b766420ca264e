/*
 * Stateless formatting helpers for the UI. They cover minute counts, money amounts held as integer
 * cents, server error codes mapped to string resources, and date and time strings. The date
 * helpers parse the compact HHmmssddMMyy layout with getDateTimeFromString and print it in display
 * patterns, and choosing between 24-hour and 12-hour output depends on the device setting read by
 * timeIn24format. A few helpers read the user's currency from UserModel or the app context from
 * IntegraApp, so those must be ready before these helpers are called.
 */
package com.telvero.library.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.telvero.library.R;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UiUtils {
    /**
     * Used by formatMinutes to split a duration into days, hours and minutes.
     */
    public static long secInDay = 3600L * 24L;
    public static long secInHour = 3600L;
    public static long secInMinute = 60L;

    public static String formatTime(int timeMinutes, Context context) {
        return String.format(context.getString(com.telvero.library.R.string.format_minutes), timeMinutes);
    }

    public static String formatTimeWithSign(int timeMinutes, Context context) {
        // Zero and positive values get an explicit " + " prefix; negative values rely on the minus
        // sign that the format string prints.
        if(timeMinutes >= 0)
            return " + "+ String.format(context.getString(com.telvero.library.R.string.format_minutes), timeMinutes);
        else
            return String.format(context.getString(com.telvero.library.R.string.format_minutes), timeMinutes);
    }

    public static String formatMoney(int money){
        UserInfo userInfo = UserModel.single().getUserInfo();
        // With no user info, the currency is null, so the amount is printed with no symbol or
        // code.
        String userCurrency = userInfo != null ? userInfo.getCurrency() : null;
        return formatMoney(money, userCurrency);
    }

    public static String formatMoneyWithSign(int money, String currency){
        // Zero gets "+". The absolute value is formatted so the sign appears only once, before any
        // "$ ".
        return ((money >= 0) ? "+" : "-") + formatMoney(Math.abs(money), currency);
    }

    public static String formatMoney(int money, String currency){
        double moneyInDouble = money;
        StringBuffer stringBuffer = new StringBuffer();
        // The amount is in cents: 1234 becomes "12.34". String.format uses the default locale, so
        // the separator may be a comma. USD gives "$ 12.34", EUR gives "12.34 €", and any other
        // non-empty code is appended after a space.
        String moneyInString = String.format("%.2f", moneyInDouble / 100d);
        if("USD".equals(currency)) {
            stringBuffer.append("$ ");
            stringBuffer.append(moneyInString);
        }
        else if("EUR".equals(currency)){
            stringBuffer.append(moneyInString);
            stringBuffer.append(" \u20ac");
        }
        else{
            stringBuffer.append(moneyInString);
            if(!TextUtils.isEmpty(currency)) {
                stringBuffer.append(' ');
                stringBuffer.append(currency);
            }
        }

        return stringBuffer.toString();
    }

    public static String formatMoney(int userMoney, int localMoney, String localCurrency){
        StringBuffer stringBuffer = new StringBuffer();

        UserInfo userInfo = UserModel.single().getUserInfo();
        // With no user info the user currency is empty, so the user amount is printed without a
        // currency suffix.
        String userCurrency = userInfo != null ? userInfo.getCurrency() : "" ;

        // localCurrency must not be null, because equals is called on it. When both currencies
        // match, only the local amount is shown; otherwise the output is "local / user".
        if(localCurrency.equals(userCurrency)) {
            stringBuffer.append(formatMoney(localMoney, localCurrency));
        }else {
            stringBuffer.append(formatMoney(localMoney, localCurrency));
            stringBuffer.append(" / ");
            stringBuffer.append(formatMoney(userMoney, userCurrency));
        }

        return stringBuffer.toString();
    }

    public static float formatMoneyAsFloat(int money){
        double moneyInDouble = money;
        // The comma is replaced because the default-locale format may use one, and
        // Float.parseFloat accepts only a dot; 1234 gives 12.34f.
        return Float.parseFloat(String.format("%.2f", moneyInDouble/100d).replace(',', '.'));
    }

    public static String formatMinutes(int timeMinutes){
        Context context = IntegraApp.getContext();
        ArrayList<String> chunks = new ArrayList<>();

        // Multiplying by a long makes the product a long, so large minute counts do not overflow
        // an int here.
        long totalSeconds = timeMinutes * secInMinute;

        // Example: 1500 minutes is 90,000 s, which gives 1 day with 3,600 s left, then 1 hour with
        // 0 s left. The minutes chunk is skipped because it is zero and other chunks exist, so the
        // output is the day and hour strings joined by a space.
        int days = (int)(totalSeconds / secInDay);
        if(days >= 1) {
            totalSeconds -= (days * secInDay);
            chunks.add(String.format(context.getString(com.telvero.library.R.string.format_days), days));
        }
        int hours = (int)(totalSeconds / secInHour);
        if(hours >= 1) {
            totalSeconds -= (hours * secInHour);
            chunks.add(String.format(context.getString(com.telvero.library.R.string.format_hours), hours));
        }
        int minutes = (int)(totalSeconds / secInMinute);
        // A minutes chunk is always added when nothing else was, so 0 minutes, or any negative
        // input, still yields a string and chunks.get(0) below never fails.
        if(chunks.size() == 0 || minutes > 0)
            chunks.add(String.format(context.getString(com.telvero.library.R.string.format_minutes), minutes));

        StringBuilder muliTimeString = new StringBuilder(chunks.get(0));
        chunks.remove(0);

        for(String chunk : chunks){
            muliTimeString.append(" ").append(chunk);
        }

        return muliTimeString.toString();
    }

    @SuppressWarnings("serial")
    private static final HashMap<Integer, Integer> errorMessages = new HashMap<Integer, Integer>(){{
        put(1, R.string.pt_summary_error_no_error);
        put(-2, R.string.upr_error_ope_extensionnotpossible);
        put(-3, R.string.upr_error_ope_platehastowait);
        put(-4, R.string.error_plate_no_rights_unparking);
        put(-5, R.string.pt_summary_error_fine_number_not_found);
        put(-6, R.string.pt_summary_error_fine_type_is_not_payable);
        put(-7, R.string.pt_summary_error_payment_period_has_expired);
        put(-8, R.string.pt_summary_error_fine_number_already_paid);
        put(-11, R.string.ul_error_fail);
        put(-27, R.string.error_session_expired);
        put(-29, R.string.urech_summary_error_invalid_payment_mean);
        put(-33, R.string.urech_summary_error_invalid_payment_mean); // 29 y 33 el mismo mensaje
        put(-23, R.string.urech_summary_error_payment_failed);
        put(-28, R.string.upt_error_tariffs_not_available);
        put(-13, R.string.urs_error_first_name);
        put(-14, R.string.urs_error_last_name);
        put(-16, R.string.urs_error_country_code);
        put(-17, R.string.urs_error_cell_number);
        put(-18, R.string.urs_error_email);
        put(-21, R.string.urs_error_cell_number_exists);
        put(-22, R.string.urs_error_email_exists);
        put(-34, R.string.upsr_error_resident_parking_exhausted);
        put(-35, R.string.upr_error_ope_expired);
        put(-36, R.string.upr_error_ope_invalidticket_id);
        put(-37, R.string.upr_error_ope_expiredticket_id);
        put(-38, R.string.upr_error_ope_notfound);
        put(-39, R.string.upr_error_ope_alreadyclosed);
        put(-40, R.string.upr_error_ope_alreadyexists);
        put(-41, R.string.upr_error_ope_confirmexecuting);
        put(-26, R.string.ul_error_fail);
        put(-45, R.string.upr_error_ope_invalidemail);
        put(-46, R.string.upr_error_ope_invalidemail_disabled);
        put(-63, R.string.ul_user_not_activated);
        put(-64, R.string.upis_plate_assigned_to_assigned_to_another_user);
    }};

    public static int getErrorMessageId(int error){
        // Any code that is not in the map, including 0, falls back to the generic system error
        // message.
        int toReturn = R.string.error_system;
        if(errorMessages.containsKey(error)){
            toReturn = errorMessages.get(error);
        }
        return toReturn;
    }

    public static String getReference(){
        DateTime dt = new DateTime(DateTimeZone.UTC);
        // Letters are pattern fields and digits are literal text, so the result is 20 characters.
        // It holds 14 digits of UTC date and time to the second, three literal zeros, and then
        // three digits of milliseconds.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMddHHmmss000SSS");
        return fmt.print(dt);
    }

    public static DateTime getDateTimeFromString(String cadDateTime){
        // The layout is two digits each for hour, minute, second, day, month and year.
        // formatNormalizedDate prints the same layout, so the two round-trip, and any string that
        // does not match makes the parse throw.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HHmmssddMMyy");
        return DateTime.parse(cadDateTime, formatter);
    }

    public static String formatNormalizedDate(DateTime datetime){
        return datetime.toString("HHmmssddMMyy");
    }

    public static DateTime getDateTimeFromSimplifiedString(String cadDateTime){
        // Expects the same date and time pattern that the current 24-hour setting selects, so the
        // string must be parsed under the setting it was produced with.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(timeIn24format() ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy hh:mm a");
        return DateTime.parse(cadDateTime, formatter);
    }

    public static String formatDate(String cadDateTime){
        return UiUtils.formatDate(UiUtils.getDateTimeFromString(cadDateTime));
    }

    public static String formatDateWithDayName(String cadDateTime){
        return UiUtils.formatDateWithDayName(UiUtils.getDateTimeFromString(cadDateTime));
    }

    public static String formatDate(DateTime dateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
        return formatter.print(dateTime);
    }

    public static String formatDateWithDayName(DateTime dateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE dd/MM/yyyy");
        return formatter.print(dateTime);
    }

    public static String formatDateLiteral(String cadDateTime){
        DateTime datetime = UiUtils.getDateTimeFromString(cadDateTime);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd MMM yyyy");
        return formatter.print(datetime);
    }

    public static boolean timeIn24format(){
        String timeFormat = Settings.System.getString(IntegraApp.getContext().getContentResolver(), Settings.System.TIME_12_24);
        // A missing or empty setting counts as 24-hour, and any value other than "24" counts as
        // 12-hour.
        return TextUtils.isEmpty(timeFormat) || timeFormat.equals("24");
    }

    public static String formatTime(String cadDateTime) {
        DateTime dateTime = UiUtils.getDateTimeFromString(cadDateTime);
        DateTimeFormatter formatterTime = DateTimeFormat.forPattern(timeIn24format() ? "HH:mm" : "hh:mm a");
        return formatterTime.print(dateTime);
    }

    public static String formatTime(DateTime dateTime){
        DateTimeFormatter formatterTime = DateTimeFormat.forPattern(timeIn24format() ? "HH:mm" : "hh:mm a");
        return formatterTime.print(dateTime);
    }

    public static String formatTimeDate(String cadDateTime){
        DateTime dateTime = UiUtils.getDateTimeFromString(cadDateTime);
        DateTimeFormatter formatterDateTime = DateTimeFormat.forPattern(timeIn24format() ? "HH:mm dd/MM/yyyy" : "hh:mm a dd/MM/yyyy");
        return formatterDateTime.print(dateTime);
    }

    public static String formatTimeDate(DateTime dateTime){
        DateTimeFormatter formatterDateTime = DateTimeFormat.forPattern(timeIn24format() ? "HH:mm dd/MM/yyyy" : "hh:mm a dd/MM/yyyy");
        return formatterDateTime.print(dateTime);
    }

    public static String getTimeOnly(String cadDateTime){
        DateTime dateTime = UiUtils.getDateTimeFromString(cadDateTime);
        DateTimeFormatter formatterDateTime = DateTimeFormat.forPattern(timeIn24format() ? "HH:mm" : "hh:mm a");
        return formatterDateTime.print(dateTime);
    }

    public static void addLengthFilter(EditText editText, int maxLength){
        InputFilter[] filters = editText.getFilters();

        if(filters == null)
            filters = new InputFilter[0];

        ArrayList<InputFilter> filtersList = new ArrayList<>(Arrays.asList(filters));
        Iterator<InputFilter> filterIter = filtersList.iterator();
        // Remove the old length filters
        while(filterIter.hasNext()){
            if(filterIter.next() instanceof InputFilter.LengthFilter){
                filterIter.remove();
            }
        }

        // Add te new length filter
        filtersList.add(new InputFilter.LengthFilter(maxLength));
        InputFilter[] newFilters = filtersList.toArray(new InputFilter[filtersList.size()]);

        editText.setFilters(newFilters);
    }
}
