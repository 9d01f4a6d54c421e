/*
 * Tests GooglePayManager through FMActivity against a PlayBillingStandIn store: price queries,
 * paying, and checkOrder consuming a purchase left unconsumed. held() counts the purchases the
 * store still lists as owned, so a zero after a purchase shows the purchase was consumed.
 */
package com.mitetor.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingStandIn;
import com.mitetor.ULUManager;
import com.mitetor.uluinterface.ULUcheckOrderListenter;
import com.unity3d.player.UnityPlayer;
import com.zenretor.Fortress.example.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePayManagerTest {
    /**
     * Buys gem_100 with extraData order-7 for role r1.
     */
    private static final String PAY = "FMActivity.GooglePay {\"pid\":\"gem_100\",\"extraData\":\"order-7\",\"username\":\"Hero\",\"uid\":\"r1\"}";

    private Game game;

    /** The one place where the store is paid: a buyer who pays on the purchase screen. */
    private static class PaidStore extends PlayBillingStandIn {
        PaidStore() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * With the base store's answer the purchase fails, as anUnpaidPurchaseFails shows.
         */
        @Override
        protected boolean paid() {
            return true;
        }
    }

    private void start(PlayBillingStandIn store) throws Exception {
        game = new Game(null, store);
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Counts the purchases the store lists as owned, asked the way GooglePayManager asks, with a
     * null continuation token.
     */
    private int held() throws Exception {
        return game.store.getPurchases(3, "any", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void pricesComeKeyedByTheAskedSkuAndUnknownOnesAreLeftOut() throws Exception {
        start(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        game.call("FMActivity.RequestProductQuery {\"pid\":[\"no_such_sku\",\"gem_550\"]}");
        // The manager answers [null, gem_550's product], and the message Unity gets keeps only the
        // known sku.
        assertEquals("NativeManager.PayInfoResult({\"gem_550\":{\"price\":\"$4.99\",\"currency\":\"USD\"}})", UnityPlayer.messages.get(0));

        // After destroy the service is gone, so the query fails with a toast and sends Unity
        // nothing; the message count stays at 1.
        GooglePayManager.getInstance().destroy();
        game.call("FMActivity.RequestProductQuery {\"pid\":[\"gem_550\"]}");
        assertEquals("Query fail - Google Play billing is not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception {
        start(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        game.call(PAY);
        assertEquals("NativeManager.PayResult(fail)", UnityPlayer.messages.get(0));
        // Nothing was bought, so nothing is held.
        assertEquals(0, held());
    }

    @Test
    public void aPaidPurchaseSucceedsAndIsConsumed() throws Exception {
        start(new PaidStore());
        game.call(PAY);
        assertEquals("NativeManager.PayResult(success)", UnityPlayer.messages.get(0));
        // Success is reported only after consume, which leaves nothing held.
        assertEquals(0, held());
    }

    @Test
    public void checkOrderConsumesAndReportsAPaidPurchaseLeftUnconsumed() throws Exception {
        start(new PaidStore());
        Intent screen = new Intent(PlayBillingStandIn.PURCHASE_SCREEN).putExtra("sku", "gem_100");
        // Answers the purchase screen directly, without pay, so gem_100 is bought but never
        // consumed. Its orderId is what checkOrder must report.
        String orderId = new JSONObject(game.store.answer(screen).getResultData().getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
        final List<String> reported = new ArrayList<>();
        ULUManager.getInstance().checkOrder(new ULUcheckOrderListenter() {
            @Override
            public void onCheckSuccess(List<String> orderIds) {
                reported.addAll(orderIds);
            }

            @Override
            public void onCheckFail(String reason) {
                reported.add("fail " + reason);
            }
        });
        // Asserts only after Game.settle, because checkOrder reports from a background task.
        Game.settle();

        assertEquals(List.of(orderId), reported);
        assertEquals(0, held());
    }
}
