/*
 * Robolectric tests of the payment screens: the trip cost with additional charges, the amount
 * keypad, the payment dialog with its timeout and resend, card payment pushes, and paying a debt
 * from the corporate balance. Drivers BETO, DORA and ANA are used, each logged in through TestHost
 * after a reset. setAmount opens the amount screen directly for trip id 1, while atDestination
 * reaches the same screens by walking a trip through its three buttons. paymentDialog and alert
 * poll with TestHost.waitFor until the expected dialog shows, and the other tests build on them.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PaymentDialog;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private TaxiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.reset();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Waits for an alert with that message. */
	private static void alert(String message) {
		// String.valueOf turns a null message into "null", so a dialog with no message keeps the
		// wait going instead of throwing.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** The keypad: digits, '.' and '<' for delete. */
	private static void keys(SetAmountActivity pay, String keys) {
		// A digit key is found by subtracting '0' from its character, so '7' clicks
		// enterNumber[7]; '.' and '<' map to their own buttons.
		for (char k : keys.toCharArray()) (k == '.' ? pay.enterDot : k == '<' ? pay.delete : pay.enterNumber[k - '0']).performClick();
	}

	/** Dora online, on the amount screen the app opens for a required payment. */
	private static SetAmountActivity setAmount() throws Exception {
		// showSetAmountActivity is given a trip JSON whose id is 1, which later pushes name as
		// opid.
		TestHost.online(TestHost.DORA, "secret4").showSetAmountActivity(new JSONObject("{id:1}"));
		return TestHost.next(SetAmountActivity.class);
	}

	/** Drives the trip from the pickup to the destination. */
	private static void atDestination(TripActivity trip) {
		trip.arrivedAtOrigin.performClick();
		// Each step waits until the next button is shown before clicking it.
		TestHost.waitFor(() -> trip.passengerOnBoard.isShown());
		trip.passengerOnBoard.performClick();
		TestHost.waitFor(() -> trip.arrivedAtDestination.isShown());
		trip.arrivedAtDestination.performClick();
	}

	/** Waits for the payment dialog to show. */
	private static PaymentDialog paymentDialog(DriverFragmentActivity screen) {
		// The one-element array lets the lambda store the fragment it finds, since a lambda can
		// only capture effectively final locals.
		PaymentDialog[] d = new PaymentDialog[1];
		TestHost.waitFor(() -> (d[0] = (PaymentDialog) screen.getSupportFragmentManager().findFragmentByTag("PaymentDialog")) != null
				&& d[0].getDialog() != null && d[0].getDialog().isShowing());
		return d[0];
	}

	@Test
	public void tripCostIsSentWithTheAdditionals() {
		// TestHost.trip starts the trip with an amount of 1500 set.
		TripActivity trip = TestHost.trip(TestHost.BETO, "secret2", "{amount:1500}");
		atDestination(trip);
		TripCostActivity cost = TestHost.next(TripCostActivity.class);
		assertEquals("CRC 1500.00", text(cost.tvPrice));
		cost.btnAddNew.performClick();
		TestHost.idle();
		// The first additional row, whose type is set to position 1 and amount to 150.
		View row = cost.lvAdditional.getChildAt(0);
		((Spinner) row.findViewById(R.id.spType)).setSelection(1);
		((EditText) row.findViewById(R.id.etAmount)).setText("150");
		// A row left on the blank type is neither sent nor charged.
		cost.btnAddNew.performClick();
		TestHost.idle();
		((EditText) cost.lvAdditional.getChildAt(1).findViewById(R.id.etAmount)).setText("200");
		TestHost.idle();
		shadowOf(cost).clickMenuItem(R.id.actionbar_send_trip_cost);
		// The wait matches on opid, the id of the trip under test.
		JsonObject sent = TestHost.awaitSent(TestHost.BETO, "driver/SetAmount", "opid", "" + trip.mTrip.id);
		// Only the typed row is charged: 1500 plus 150 gives 1650.00, and the 200 row adds
		// nothing.
		assertEquals("1650.00", sent.get("amount").getAsString());
		// Additionals are sent as a JSON string; type position 1 is sent as "Peaje" with its
		// amount at two decimals.
		assertEquals("[{\"type\":\"Peaje\",\"amount\":\"150.00\"}]", sent.get("additionals").getAsString());
		// Beto has mobile payment: the server's setAmount opens the payment dialog.
		paymentDialog(cost);
		// Recreated (a rotation), the dialog still answers to its screen: its button sends again.
		TripCostActivity again = (TripCostActivity) TestHost.screen.recreate().get();
		// The click goes to the dialog found on the recreated screen.
		paymentDialog(again).getDialog().findViewById(R.id.btnOk).performClick();
		// Two SetAmount messages count as done: one from the menu item and one from the recreated
		// dialog's button.
		TestHost.waitFor(() -> server.received(TestHost.BETO).stream().filter(m -> m.toString().contains("driver/SetAmount")).count() == 2);
	}

	@Test
	public void keypadKeepsTwoDecimalsAndRefusesLessThanOne() throws Exception {
		SetAmountActivity pay = setAmount();
		assertEquals("0.00", text(pay.amount));
		assertFalse(pay.confirm.isEnabled());
		// The third decimal is refused, so "12.507" reads 12.50.
		keys(pay, "12.507");
		assertEquals("12.50", text(pay.amount));
		assertTrue(pay.confirm.isEnabled());
		// Six deletes cover the five characters of "12.50" and one more; ".5" then reads "0.5",
		// which is under one and leaves confirm disabled.
		keys(pay, "<<<<<<.5");
		assertEquals("0.5", text(pay.amount));
		assertFalse(pay.confirm.isEnabled());
		pay.confirm.performClick();
		assertEquals(pay.getString(R.string.insert_valid_amount), ShadowToast.getTextOfLatestToast());
		// The refused amount never starts the wait, so the progress bar stays hidden.
		assertEquals(View.GONE, pay.pbWaiting.getVisibility());
	}

	@Test
	public void paymentDialogTimesOutThenSucceeds() {
		TripActivity trip = TestHost.trip(TestHost.DORA, "secret4", "{}");
		atDestination(trip);
		SetAmountActivity pay = TestHost.next(SetAmountActivity.class);
		keys(pay, "25");
		pay.confirm.performClick();
		PaymentDialog d = paymentDialog(pay);
		// The two keys sent as "25" go out as "25.00".
		assertEquals("25.00", TestHost.awaitSent(TestHost.DORA, "driver/SetAmount", "opid", "" + trip.mTrip.id).get("amount").getAsString());
		// Thirty seconds pass with no answer from the server, so the dialog turns to
		// credit_payment_error and its button to resend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(pay.getString(R.string.credit_payment_error), text(d.getDialog().findViewById(R.id.tvMessage)));
		Button button = (Button) d.getDialog().findViewById(R.id.btnOk);
		assertEquals(pay.getString(R.string.resend), text(button));
		button.performClick();
		// The amount goes again and the server's answer brings the dialog back.
		paymentDialog(pay);
		// The completion push turns the same dialog to successful_payment, and its button then
		// opens the main screen.
		server.send(TestHost.DORA, "{action:'passenger/creditCardPaymentCompleted'}");
		TestHost.waitFor(() -> text(d.getDialog().findViewById(R.id.tvMessage)).equals(pay.getString(R.string.successful_payment)));
		d.getDialog().findViewById(R.id.btnOk).performClick();
		TestHost.started(MainActivity.class);
	}

	@Test
	public void cardPaymentMessagesAreShown() throws Exception {
		SetAmountActivity pay = setAmount();
		server.send(TestHost.DORA, "{action:'passenger/paymentStarted',method:'CREDIT_CARD',opid:'1'}");
		alert(pay.getString(R.string.user_paying_credit));
		// The app answers paymentStarted by sending PaymentStarted with the same opid.
		TestHost.awaitSent(TestHost.DORA, "PaymentStarted", "opid", "1");
		server.send(TestHost.DORA, "{action:'passenger/creditTransactionFinished',result:'AUTHORISED',amount:'12345'}");
		// The amount arrives in hundredths: "12345" is shown as 123.45 in place of {0}.
		alert(pay.getString(R.string.credit_payment_authorised).replace("{0}", "123.45"));
		// A result other than AUTHORISED, here none at all, shows the error text.
		server.send(TestHost.DORA, "{action:'passenger/creditTransactionFinished'}");
		alert(pay.getString(R.string.credit_payment_error));
	}

	@Test
	public void debtIsPaidFromTheCorporateBalance() {
		TestHost.online(TestHost.ANA, "secret1").findViewById(R.id.prepaid_balance).performClick();
		BalanceActivity balance = TestHost.next(BalanceActivity.class);
		// The balance screen loads the debt from the server; the test waits for 40.
		TestHost.waitFor(() -> balance.debt == 40);
		balance.findViewById(R.id.pay).performClick();
		TestHost.idle();
		PayDialog pay = (PayDialog) balance.getSupportFragmentManager().findFragmentByTag("PayDialog");
		// With the server's 150 in corporate balance and 40 of debt, 150 minus 40 leaves the
		// 110.00 shown, the corporate figure checked after paying.
		assertEquals("$ 110.00", text(pay.getDialog().findViewById(R.id.tvTotalToPay)));
		// The finally block resets 150 and 40 on this driver entry so later tests find the
		// starting balance.
		JsonObject ana = server.driver(TestHost.ANA);
		try {
			pay.btnConfirm.performClick();
			alert(balance.getString(R.string.balance_paid));
			assertEquals(balance.getString(R.string.balance_debt, "0.00"), text(balance.debtBalance));
			assertEquals(balance.getString(R.string.balance_corporate, "110.00"), text(balance.corporateBalance));
			assertEquals(110, ana.get("corporate").getAsDouble(), 0);
			// Recreated (a rotation), the dialog comes back on the new screen.
			balance.findViewById(R.id.pay).performClick();
			TestHost.idle();
			BalanceActivity again = (BalanceActivity) TestHost.screen.recreate().get();
			TestHost.idle();
			// The PayDialog fragment found on the recreated screen is showing again.
			assertTrue(((PayDialog) again.getSupportFragmentManager().findFragmentByTag("PayDialog")).getDialog().isShowing());
		} finally {
			ana.addProperty("corporate", 150.0);
			ana.addProperty("debt", 40.0);
		}
	}
}
