/*
 * Tests PaymentMethodSelector's dialogs through a recorder that implements both listener kinds.
 * The pay button needs a selection and reports the last one tapped. Cancel and back both report a
 * cancel, and a dialog that cannot be built reports a cancel at once. The older method dialog
 * shows no WeChat option.
 */
package com.calveno.survivorio.andcn;

import static com.calveno.survivorio.andcn.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodSelectorTest {
    /**
     * Collects answers in order across every dialog of a test, so one list can check a whole
     * sequence.
     */
    private final List<String> answers = new ArrayList<>();
    private final Recorder listener = new Recorder();

    /** Both listener kinds: records each answer, a cancel as "cancelled". */
    private class Recorder implements PaymentMethodSelector.SmartPaymentListener, PaymentMethodSelector.PaymentMethodListener {
        @Override
        public void onPaymentMethodSelected(String paymentChannel) {
            answers.add(paymentChannel);
        }

        @Override
        public void onPaymentCancelled() {
            answers.add("cancelled");
        }
    }

    /**
     * Both channels are on, so the smart dialog shows both choices.
     */
    private static GameActivity.PaymentAvailability both() {
        GameActivity.PaymentAvailability availability = new GameActivity.PaymentAvailability();
        availability.alipayAvailable = true;
        availability.wechatAvailable = true;
        return availability;
    }

    @Test
    public void payNeedsASelectionAndTheLastTapWins() {
        // With an empty preselected channel nothing is selected, so the first pay tap only shows a
        // toast and the dialog stays open.
        PaymentMethodSelector.showSmartPaymentDialog(launch(), both(), "", listener);
        Dialog dialog = ShadowDialog.getLatestDialog();

        click("direct_pay");
        assertEquals("请先选择支付方式", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        click("wechat");
        click("alipay");
        click("direct_pay");

        assertEquals(List.of("ALIPAY"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelAndBackReportACancel() {
        GameActivity activity = launch();
        PaymentMethodSelector.showSmartPaymentDialog(activity, both(), "WEIXIN", listener);
        click("cancel");
        PaymentMethodSelector.showRetryPaymentDialog(activity, "网络异常", both(), "WEIXIN", listener);
        ShadowDialog.getLatestDialog().onBackPressed();
        // The main looper is idled so that any cancel queued by the back press has been delivered
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("cancelled", "cancelled"), answers);
    }

    @Test
    public void aDialogThatCannotBeBuiltReportsACancel() {
        // A null preselected channel is the case where building fails, and the only answer is a
        // cancel.
        PaymentMethodSelector.showSmartPaymentDialog(launch(), both(), null, listener);

        assertEquals(List.of("cancelled"), answers);
    }

    @Test
    public void oldDialogOffersAlipayWithoutWeChat() {
        PaymentMethodSelector.showPaymentMethodDialog(launch(), listener);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(dialog.getWindow().getDecorView().findViewWithTag("wechat"));

        click("alipay");
        click("direct_pay");

        assertEquals(List.of("ALIPAY"), answers);
    }
}
