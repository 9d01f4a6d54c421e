/*
 * Tests the Amazon plugin class through a Game. A click runs a prime check that sends Unity either
 * the account's user id or an error, and a later notify posts the clicked offer for that account.
 */
package com.fennolin.test;

import static org.junit.Assert.assertEquals;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.android.vending.billing.PlayBillingStandIn;
import com.unity3d.player.UnityPlayer;
import com.zenretor.Fortress.example.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game(null, new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        Amazon.instance = null; // one fragment a game, as Unity makes one a process
        game.call("Amazon.Awake");
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Signs in as the given account, clicks offer-42 and returns the last message sent to Unity.
     */
    private String primeCheck(String account) throws Exception {
        AuthorizationManager.account = account;
        game.call("Amazon.OnClickAmazon offer-42");
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void aPrimeAccountGetsItsUserId() throws Exception {
        // For a prime account, the message carries the user id, which here is Game.PRIME_ACCOUNT
        // itself.
        assertEquals("NativeManager.OnReceiveTwichPrime(" + Game.PRIME_ACCOUNT + ")", primeCheck(Game.PRIME_ACCOUNT));
    }

    @Test
    public void anAccountWithoutPrimeGetsAnError() throws Exception {
        assertEquals("NativeManager.OnReceiveNotTwichPrime(error)", primeCheck(Game.PLAIN_ACCOUNT));
    }

    @Test
    public void anErrorBodyFromTheBenefitsServerGetsAnError() throws Exception {
        assertEquals("NativeManager.OnReceiveNotTwichPrime(error)", primeCheck("amzn1.account.UNKNOWN"));
    }

    @Test
    public void notifyPostsTheOfferForTheSignedInAccount() throws Exception {
        // The prime check runs first, so the account is signed in and offer-42 has been clicked
        // before notify.
        primeCheck(Game.PRIME_ACCOUNT);
        game.call("Amazon.OnNotify");
        assertEquals("offer-42", game.prime.offers.get(Game.PRIME_ACCOUNT));
    }
}
