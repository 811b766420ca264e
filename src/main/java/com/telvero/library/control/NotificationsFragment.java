/*
 * Lists the user's notifications in one ListView, mixing local parking records with server-side
 * user messages about fines. On first creation, onCreateView calls updateUserMessages. That method
 * fetches user info, saves it, loads the current login's non-hidden parkings from the local
 * database, converts both into NotificationData through prepareNotificationData and binds them
 * with fillData. If mUserInfo is already set, for instance when the view is rebuilt, the cached
 * info and parking list are reused without a request. Clicking a ticket row marks it read and
 * queries the fine before opening the ticket summary. Clicking a parking row marks the record read
 * in the database and opens its detail screen with the record as JSON.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserMessage;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.JsonUtils;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class NotificationsFragment extends Fragment {

    private static final String TAG = NotificationsFragment.class.getSimpleName();
    /**
     * Parkings behind the parking rows. The list is reset to null at the start of each refresh,
     * reloaded from the database, and searched by insertedDate when a row is clicked.
     */
    public List<DBModelParking> mParkingList;
    private NotificationsAdapter adapter;
    private AQuery aq;
    /**
     * Last successful update response. It stays null until a request succeeds, so onCreateView
     * queries the server again until then.
     */
    private UserInfo mUserInfo;

    /**
     * Flat row model for both kinds of notification; only the fields for its type are filled and
     * the rest keep their defaults.
     */
    public class NotificationData {
        // 1 = ticket message, 2 = parking
        public int notificationType;
        public String plate;
        public DateTime date;
        public DateTime parkingStartDate;
        public DateTime parkingEndDate;
        /**
         * Whole minutes left until endDate, or 0 once it has passed. The value is computed when
         * the rows are built and is not refreshed while they are shown.
         */
        public int parkingTime;
        public String parkingZone;

        public int ticketQuantity;
        public String ticketMaxDate;
        public String ticketCurrency;
        public String ticketFineNumber;
        public UserMessage userMessage;
        public boolean read;

        private NotificationData() {}
    }

    /**
     * Row view holder, stored in the row view's tag so a recycled row skips the id lookups; one
     * holder class serves both row types.
     */
    public class TicketHolder {

        public LinearLayout linearLayoutParkingDate;
        public LinearLayout linearLayoutParkingData;
        public TextView textViewFirstDate;
        public TextView textViewSecondDate;
        public TextView textViewThirdDate;
        public TextView textViewPlate;
        public TextView textViewZone;
        public TextView textViewParkingTime;
        public ImageView imageViewIcon;
        public TextView amountView;
        public TextView limitDateView;
        public TextView messageView;

        private TicketHolder() {}
    }

    public class NotificationsAdapter extends ArrayAdapter<NotificationData> {

        private NotificationsAdapter(Context context, List<NotificationData> objects) {
            super(context, 0, objects);
        }

        @Override
        public int getViewTypeCount() {
            // view types are the notification types 1 and 2, so they must fit below this count
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the raw notification type, so the list only hands back a recycled view that
            // was drawn for the same type.
            NotificationData item = getItem(position);
            return item.notificationType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NotificationData item = getItem(position);
            int type = getItemViewType(position);

            if (convertView == null) {
                TicketHolder holder = new TicketHolder();

                // Inflates through the fragment's AQuery. recycle then roots that AQuery at the
                // new row, so the following id lookups search inside the row instead of the
                // fragment layout.
                View view = aq.inflate(null, R.layout.li_notification, parent);
                aq.recycle(view);
                holder.imageViewIcon = aq.id(R.id.nt_icon).getImageView();
                holder.amountView = aq.id(R.id.nt_ticket_amount).getTextView();
                holder.limitDateView = aq.id(R.id.nt_ticket_limit_date).getTextView();
                holder.messageView = aq.id(R.id.nt_ticket_message).getTextView();
                holder.linearLayoutParkingData = (LinearLayout) aq.id(R.id.nt_parking_data).getView();
                holder.linearLayoutParkingDate = (LinearLayout) aq.id(R.id.nt_parking_date).getView();
                holder.textViewFirstDate = aq.id(R.id.nt_first_date).getTextView();
                holder.textViewSecondDate = aq.id(R.id.nt_second_date).getTextView();
                holder.textViewThirdDate = aq.id(R.id.nt_third_date).getTextView();
                holder.textViewPlate = aq.id(R.id.nt_plate).getTextView();
                holder.textViewZone = aq.id(R.id.nt_location).getTextView();
                holder.textViewParkingTime = aq.id(R.id.nt_parking_time).getTextView();

                convertView = view;
                convertView.setTag(holder);

            } else {
                aq.recycle(convertView);
            }

            TicketHolder holder = (TicketHolder) convertView.getTag();

            // Fonts are reapplied on every bind, recycled rows included.
            FontManager.overrideFonts(convertView);

            // Type 2 is drawn as a parking row, and any other type as a ticket row; each branch
            // hides the other kind's widgets.
            if (type == 2) {
                holder.textViewFirstDate.setText(UiUtils.formatTimeDate(item.parkingStartDate));
                holder.textViewSecondDate.setText(UiUtils.formatTimeDate(item.parkingEndDate));
                holder.textViewThirdDate.setVisibility(View.GONE);

                holder.textViewPlate.setText(item.plate);
                holder.textViewZone.setText(item.parkingZone);
                // Remaining minutes as computed when the list was built; for example, an end 1 h
                // 35 min away shows 95.
                holder.textViewParkingTime.setText(UiUtils.formatTime(Math.abs(item.parkingTime), IntegraApp.getContext()));

                holder.linearLayoutParkingDate.setVisibility(View.VISIBLE);
                holder.linearLayoutParkingData.setVisibility(View.VISIBLE);

                holder.imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_parking));

                holder.messageView.setVisibility(View.GONE);
                holder.limitDateView.setVisibility(View.GONE);
                holder.amountView.setVisibility(View.GONE);

            } else {
                // The plate is filled into the ticket message format, and the limit date, kept as
                // a string until now, into the date format.
                String message = String.format(getResources().
                        getString(R.string.notif_ticket_message_format), item.plate);
                holder.messageView.setText(message);
                holder.messageView.setVisibility(View.VISIBLE);

                message = String.format(getResources().
                        getString(R.string.notif_ticket_date_format), UiUtils.formatTimeDate(item.ticketMaxDate));
                holder.limitDateView.setText(message);
                holder.limitDateView.setVisibility(View.VISIBLE);

                int amount = item.ticketQuantity;
                String currency = item.ticketCurrency;
                // Messages without their own currency fall back to the city currency in the stored
                // user info, and formatMoney receives the quantity with that currency.
                if (currency == null) {
                    UserModel userModel = UserModel.single();
                    currency = userModel.getUserInfo().getCityCurrency();
                }
                message = UiUtils.formatMoney(amount, currency);
                holder.amountView.setText(message);
                holder.amountView.setVisibility(View.VISIBLE);

                holder.imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_notification_ticket));

                holder.linearLayoutParkingDate.setVisibility(View.GONE);
                holder.linearLayoutParkingData.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_notifications, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        if (mUserInfo == null) {
            updateUserMessages();

        } else {
            List<UserMessage> lst = mUserInfo.getUserMessages();
            List<NotificationData> data = prepareNotificationData(mParkingList, lst);
            fillData(data);

        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NotificationsScreen.getName());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back pops one step, while menu returns to the back-stack entry marked "mainMenu".
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
        }
    };

    /**
     * Shows a progress dialog, requests fresh user info and rebuilds the whole list inside the
     * success callback.
     */
    private void updateUserMessages() {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.updateInfoQuery(new IntegraApiClient.ApiCallback<UpdateInfoQueryResponse>() {

            @Override
            public void callback(UpdateInfoQueryResponse updateInfoQueryResponse) {
                List<UserMessage> lst = null;
                // Cleared before loading, so if the database read fails, the rebuilt list shows
                // messages only.
                mParkingList = null;
                // On a non-OK result nothing is saved and lst stays null, so only local parkings
                // are listed, while mUserInfo keeps any older value.
                if (updateInfoQueryResponse.result == ResultCode.OK) {
                    UserModel userModel = UserModel.single();
                    userModel.saveUserInfo(updateInfoQueryResponse);

                    mUserInfo = updateInfoQueryResponse;
                    lst = mUserInfo.getUserMessages();

                }

                // DAO failures are swallowed and leave mParkingList null, which
                // prepareNotificationData treats as having no parkings.
                try {
                    @SuppressWarnings("unchecked")
                    DAOParking parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
                    mParkingList = parkingDAO.getOrderedByEndDateNotHidden(
                            UserLoginInformationSaver.getInstance().getCurrentUserLogin());

                } catch (Exception e) {
                }


                List<NotificationData> data = prepareNotificationData(mParkingList, lst);
                fillData(data);


                // The dialog is dismissed only after the list is bound.
                aq.dismiss(pd);
            }

            // Request failure: no list is bound, and only an error toast is shown.
            @Override
            public void error(){
                aq.dismiss(pd);
                Toast.showToast(R.string.error_server);
            }

        });
    }

    /**
     * Parking rows are added first and message rows after them, so parkings always come before
     * messages. Each group keeps the order of its source list.
     */
    private List<NotificationData> prepareNotificationData(List<DBModelParking> lstParking,
                                                           List<UserMessage> lstUserMessages) {

        List<NotificationData> data = new ArrayList<>();

        if (lstParking != null) {
            for (DBModelParking parking : lstParking) {
                NotificationData notification = new NotificationData();

                notification.notificationType = 2;
                notification.plate = parking.plate;
                notification.date = parking.insertedDate;

                notification.parkingEndDate = parking.endDate;
                notification.parkingStartDate = parking.startDate;
                // Taken once per record, so records in the same pass can see slightly different
                // moments.
                DateTime now = DateTime.now();

                // remaining minutes until the parking ends, zero if already ended
                Interval interval;
                // Joda rejects an interval that ends before it starts, so a finished parking
                // collapses to an empty interval. For example, an end 90.5 minutes away gives 90
                // after truncation, and an end in the past gives 0.
                if (now.isBefore(parking.endDate)){
                    interval = new Interval(now,parking.endDate);
                }
                else{
                    interval = new Interval(now,now);
                }
                Duration duration = interval.toDuration();
                notification.parkingTime = (int) duration.getStandardMinutes();

                notification.parkingZone = parking.zoneDescription;

                data.add(notification);
            }
        }

        if (lstUserMessages != null) {
            for (UserMessage message : lstUserMessages) {
                NotificationData notification = new NotificationData();

                notification.notificationType = 1;
                // The message date is parsed into a DateTime, while the limit date stays a string
                // that getView formats.
                notification.date = DateTimeUtils.getDateTime(message.date);
                notification.plate = message.licensePlate;

                notification.ticketQuantity = message.quantity;
                notification.ticketMaxDate = message.getLimit();
                notification.ticketCurrency = message.currency;
                notification.ticketFineNumber = message.getFineNumber();
                notification.userMessage = message;
                data.add(notification);
            }
        }
        return data;
    }

    /**
     * Handles a row tap according to the row's type, then broadcasts a notifications change for
     * every tap.
     */
    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String parkingAsJson = null;

            NotificationData nd = adapter.getItem(position);
            nd.read = true;
            if (nd.notificationType == 1) {
                // The read flag is set on the message object held inside mUserInfo, so saving
                // mUserInfo persists it. mUserInfo is non-null here, because message rows are only
                // built from its messages.
                nd.userMessage.read = true;
                UserModel userModel = UserModel.single();
                userModel.saveUserInfo(mUserInfo);
                // The city id for the fine lookup comes from the stored user info.
                doRequest(nd.ticketFineNumber, userModel.getUserInfo().getIntCityId());

            } else if (nd.notificationType == 2) {

                // the notification shares the parking's insertedDate instance
                for (DBModelParking m : mParkingList) {
                    // Matches by reference with ==, so it only finds the record when mParkingList
                    // is the same list these rows were built from.
                    if (m.insertedDate == nd.date) {
                        m.read = true;
                        @SuppressWarnings("unchecked") DAOParking parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();

                        try {
                            // An update failure is logged, but the detail screen still opens.
                            parkingDAO.update(m);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }

                        // Uses the same DateTime adapter that the detail screen relies on to parse
                        // this JSON back.
                        Gson gson = new GsonBuilder().
                                registerTypeAdapter(DateTime.class, new JsonUtils.DateTimeSerializer()).create();
                        parkingAsJson = gson.toJson(m);

                        break;
                    }
                }

                // If no record matched, there is no navigation, but the broadcast below still
                // runs.
                if (!TextUtils.isEmpty(parkingAsJson)) {
                    NotificationDetailParkingFragment fr = NotificationDetailParkingFragment.newInstance(parkingAsJson);
                    ((FragmentsSwitcher) getActivity()).switchFragment(fr, false);
                }
            }

            UserModel.single().broadcastNotificationsChange();
        }
    };

    /**
     * Creates a new adapter on every call instead of updating the old one, and item clicks go to
     * listener, which reads this adapter; a null list binds nothing.
     */
    private void fillData(final List<NotificationData> data) {

        if (data != null) {
            this.adapter = new NotificationsAdapter(getActivity(), data);
            aq.id(R.id.list_notifications).adapter(adapter).
                    itemClicked(listener);
        }
    }

    /**
     * Queries the payable quantity for a fine and opens the ticket summary with the response and
     * its result code, even when that result is not OK.
     */
    private void doRequest(final String fineNumber, int cityId) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.queryFinePaymentQuantity(fineNumber, cityId,
                new IntegraApiClient.ApiCallback<QueryFinePaymentQuantityResponse>() {
                    @Override
                    public void error() {
                        Toast.showToast(R.string.error_server);
                        aq.dismiss(pd);
                    }

                    @Override
                    public void callback(QueryFinePaymentQuantityResponse finePaymentQuantityResponse) {
                        // The dialog is dismissed before navigating, so it does not outlive this
                        // screen.
                        aq.dismiss(pd);
                        TicketSummaryFragment fr = new TicketSummaryFragment();
                        Bundle b = TicketSummaryFragment.fillArgs(fineNumber, finePaymentQuantityResponse,
                                finePaymentQuantityResponse.result);
                        fr.setArguments(b);
                        ((FragmentsSwitcher) getActivity()).switchFragment(fr);
                    }
                }
        );

    }


}
