package com.telvero.library.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.telvero.library.R;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.host.AppDriver;
import stub.server.CityData;
import stub.server.PaymentGateway;

/** Adding or replacing the bank card through the payment gateway the city uses (Stripe in the stand-in's data). */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

    @Rule
    public final AppDriver app = new AppDriver();
    private CityData data;
    private CityData.User user;
    private PaymentGateway gateway;

    @Before
    public void setUp() throws Exception {
        data = app.server.service().data;
        user = data.users.get(0);
        gateway = app.server.service().gateway;
    }

    /** The ready user pays per use with a card on file. */
    private void payPerUseUserSignsIn() {
        user.subscriptionType = 2;
        user.paymeth = 6;
        app.signIn();
    }

    /** From the per-use charge notice through the gateway's page to the charge's confirmation. */
    private void confirmAndPay() throws Exception {
        confirmAndPay(StripeCallFragment.class);
    }

    private void confirmAndPay(Class<? extends Fragment> gatewayScreen) throws Exception {
        app.waitFor(RechargePerTransactionInfoFragment.class);
        assertEquals("5.00 \u20ac", app.text(R.id.tv_pertransaction_info_message2));
        app.tap(R.id.btn_confirm);
        app.waitFor(gatewayScreen);
        app.payInBrowser();
    }

    @Test
    public void aNewUserRegistersTheirCardAndTheAccountIsCreated() throws Exception {
        data.city.options.add("subscription_type", JsonParser.parseString("{\"st\":[{\"@id\":1,\"#text\":\"0\"},{\"@id\":2,\"#text\":\"1\"}]}"));
        gateway.approve = true;
        app.launch();
        app.waitFor(UserLoginFragment.class);
        app.tap(R.id.create_new_user);
        app.waitFor(QuickBasicUserInformationFragment.class);
        app.waitFor("the options", () -> app.view(R.id.legal_terms_info).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.et_email, R.id.et_confirm_email}) app.type(id, "new@example.com");
        for (int id : new int[]{R.id.et_password, R.id.et_confirm_password}) app.type(id, "secret1");
        app.tap(R.id.btn_continue);
        app.waitFor(PaymentMethodFragment.class);
        app.tap(R.id.btn_paymeth_bank_card);

        confirmAndPay();

        app.waitFor(AccountCreatedFragment.class);
        CityData.User created = data.users.get(1);
        assertEquals("************4242", created.ccpan);
        assertEquals(6, created.paymeth);
    }

    /** A signed-in user without a payment method picks pay-per-use, sees the city's minimum, and adds a card. */
    @Test
    public void aUserAddsACardFromTheMainMenu() throws Exception {
        data.city.options.add("subscription_type", JsonParser.parseString("{\"st\":[{\"@id\":1,\"#text\":\"1\"},{\"@id\":2,\"#text\":\"1\"}]}"));
        user.paymeth = -1;
        gateway.approve = true;
        app.signIn();
        app.tapText("Add a card");
        app.waitFor(SubscriptionTypeFragment.class);
        app.tap(R.id.btn_pertransaction);
        app.waitFor(RechargePerTransactionInfoMinimumAmountFragment.class);
        assertEquals("5.00 \u20ac", app.text(R.id.tv_pertransaction_info_minimum_amount_message2));
        app.tap(R.id.btn_confirm);
        app.waitFor(PaymentMethodFragment.class);
        app.waitFor("the card button", () -> app.view(R.id.btn_paymeth_bank_card).getVisibility() == View.VISIBLE);
        app.tap(R.id.btn_paymeth_bank_card);

        confirmAndPay();

        app.waitFor(CardReplacementReceiptFragment.class);
        assertEquals("************4242", app.text(R.id.credit_card_label));
        assertEquals("************4242", user.ccpan);
        assertEquals(6, user.paymeth);
    }

    @Test
    public void aUserReplacesTheirCardFromTheDrawer() throws Exception {
        gateway.approve = true;
        gateway.cardNumber = "5555555555554444";
        payPerUseUserSignsIn();
        app.choose(R.id.left_drawer, 1);

        confirmAndPay();

        app.waitFor(CardReplacementReceiptFragment.class);
        assertEquals("************4444", app.text(R.id.credit_card_label));
        assertEquals("************4444", user.ccpan);
    }

    /** Redsys signs the page's language too and answers under its own keys. */
    @Test
    public void aRedsysCityReplacesTheCardThroughItsPage() throws Exception {
        data.city.gateway.addProperty("ccprovider", "8");
        gateway.approve = true;
        gateway.cardNumber = "5555555555554444";
        payPerUseUserSignsIn();
        app.choose(R.id.left_drawer, 1);

        confirmAndPay(RedsysCallFragment.class);

        app.waitFor(CardReplacementReceiptFragment.class);
        assertEquals("************4444", user.ccpan);
    }

    /** eKashu's page is served over HTTPS, the address the app makes its outcome address from. */
    @Test
    public void anEkashuCityReplacesTheCardThroughItsPage() throws Exception {
        data.city.gateway.addProperty("ccprovider", "1");
        gateway.approve = true;
        gateway.cardNumber = "5555555555554444";
        payPerUseUserSignsIn();
        app.tapText("Replace the card");

        confirmAndPay(CardCallFragment.class);

        app.waitFor(CardReplacementReceiptFragment.class);
        assertEquals("************4444", app.text(R.id.credit_card_label));
        assertEquals("************4444", user.ccpan);
    }

    /** eKashu sends a declined card back to its failure address, without a transaction. */
    @Test
    public void anEkashuDeclineIsShownOnItsScreen() throws Exception {
        data.city.gateway.addProperty("ccprovider", "1");
        payPerUseUserSignsIn();
        app.tapText("Replace the card");

        confirmAndPay(CardCallFragment.class);

        assertEquals(View.VISIBLE, app.view(R.id.bottom_message).getVisibility());
        assertEquals("The payment failed.", app.text(R.id.message));
        assertEquals("************4242", user.ccpan);
    }

    /** The server refuses a charge it doesn't know: the stored card stays. */
    @Test
    public void aCardTheServerRefusesIsNotStored() throws Exception {
        gateway.approve = true;
        gateway.cardNumber = "5555555555554444";
        payPerUseUserSignsIn();
        app.tapText("Replace the card");

        confirmAndPay();
        app.waitFor(ChargeAuthorizedFragment.class).getArguments().putString("stripe_transaction_id", "unknown");

        app.waitFor(ConfirmUserBalanceErrorFragment.class);
        assertEquals("************4242", UserModel.single().getUserInfo().getUserData().creditCardPAN);
    }

    /** The gateway's key changed after sign-in: its answer can't be read, and the error screen says so. */
    @Test
    public void aGatewayAnswerThatCannotBeReadShowsTheErrorScreen() throws Exception {
        data.city.gateway.addProperty("ccprovider", "2");
        payPerUseUserSignsIn();
        data.city.gateway.addProperty("iecisa_hash_seed_key", "a-new-seed");
        app.tapText("Replace the card");

        confirmAndPay(IecisaCallFragment.class);

        app.waitFor(ConfirmUserBalanceErrorFragment.class);
    }

    /** A per-use user whose card is gone signs in on this device and registers a card from the notice. */
    @Test
    public void aUserWithAnInvalidPaymentMethodRegistersACard() throws Exception {
        user.subscriptionType = 2;
        user.paymeth = 5;
        app.launch();
        app.waitFor(UserLoginFragment.class);
        app.type(R.id.edit_user_name, AppDriver.USER);
        app.type(R.id.edit_password, AppDriver.PASSWORD);
        app.tap(R.id.btn_login);
        app.waitFor(InvalidPaymentMethodFragment.class);
        app.tap(R.id.btn_continue);

        confirmAndPay();
    }

    /** The gateway declines by default: its message shows, the card stays, and the user is back where they started. */
    @Test
    public void aDeclinedCardIsToldAndTheOldOneKept() throws Exception {
        payPerUseUserSignsIn();
        app.choose(R.id.left_drawer, 0);
        app.waitFor(UserSettingsMyAccountFragment.class);
        app.tap(R.id.menu_settings_modify_credit_card);

        confirmAndPay();

        app.waitFor("the gateway's message", () -> "The card was declined.".equals(app.toast()));
        app.waitFor(UserSettingsMyAccountFragment.class);
        assertEquals("************4242", user.ccpan);
    }

    /** When the card can't be confirmed with the server, the error screen's retry sends it again. */
    @Test
    public void aFailedConfirmationIsRetriedFromTheErrorScreen() throws Exception {
        gateway.approve = true;
        gateway.cardNumber = "5555555555554444";
        payPerUseUserSignsIn();
        app.tapText("Replace the card");

        app.waitFor(RechargePerTransactionInfoFragment.class);
        app.tap(R.id.btn_confirm);
        app.waitFor(StripeCallFragment.class);
        IntegraApp.setNewApiURL(app.server.baseUrl() + "unreachable/");
        app.payInBrowser();

        app.waitFor(ConfirmUserBalanceErrorFragment.class);
        assertEquals("************4242", user.ccpan);
        IntegraApp.setNewApiURL(app.server.baseUrl());
        app.tap(R.id.btn_retry);
        app.waitFor(CardReplacementReceiptFragment.class);
        assertEquals("************4444", user.ccpan);
        app.idleFor(Duration.ofSeconds(2)); // a second confirm of the card would be refused
        assertTrue(app.fragment() instanceof CardReplacementReceiptFragment);
    }
}
