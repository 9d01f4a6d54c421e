package com.zenretor.Fortress.example;

import java.io.File;
import java.nio.file.Files;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the Unity calls of the file named by -Dcalls, one a line ("Class.method" and an
 * optional string argument; # starts a comment), with the images of -Dgallery in the gallery and
 * -Daccount signed in to Amazon.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCalls {
    @Test
    public void run() throws Exception {
        File calls = new File(System.getProperty("calls", "example/calls.txt"));
        Game game = new Game(new File(System.getProperty("gallery", "example/gallery")),
                new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
        AuthorizationManager.account = System.getProperty("account", Game.PRIME_ACCOUNT);
        try {
            for (String line : Files.readAllLines(calls.toPath())) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    game.call(line);
                }
            }
            System.out.println("> the player leaves the game");
            game.leave();
            System.out.println("ULU server's events: " + game.ulu.events);
            System.out.println("Prime server's notified offers: " + game.prime.offers);
        } finally {
            game.stop();
        }
    }
}
