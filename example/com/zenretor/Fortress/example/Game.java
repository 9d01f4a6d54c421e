package com.zenretor.Fortress.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.android.vending.billing.PlayBillingStandIn;
import com.fennolin.test.HttpUtils;
import com.mitetor.googlepay.GooglePayManager;
import com.mitetor.utils.SdkUtils;
import com.unity3d.player.UnityPlayer;
import com.zenretor.Fortress.androidPlugin.FMActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.AdvertisingIdService;
import standins.MediaProvider;
import standins.PrimeServer;
import standins.UluServer;

/**
 * Does Unity's part and a player's, no more: starts the stand-ins, launches FMActivity, makes
 * Unity's static calls by name, answers the apps the plug-in waits on (the gallery, the store's
 * purchase screen) through their stand-ins, and prints what Unity and the player get.
 */
public class Game {
    public static final String ULU_APP_ID = "ULU_APP_ID";
    public static final String PRIME_ACCOUNT = "amzn1.account.PRIME";
    public static final String PLAIN_ACCOUNT = "amzn1.account.PLAIN";
    /**
     * find() tries these prefixes in order, so a simple class name that exists in both packages
     * resolves to the first one.
     */
    private static final String[] PACKAGES = {"com.zenretor.Fortress.androidPlugin.", "com.fennolin.test."};

    /** Where AsyncTasks run, counted so that settle() can see when they are done. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /**
     * Incremented before a task is queued and decremented in a finally once it ends, so it counts
     * queued and running tasks together and never drops to zero between hand-off and start.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();

    public final UluServer ulu;
    public final PrimeServer prime;
    public final PlayBillingStandIn store;
    public final AdvertisingIdService adIds = new AdvertisingIdService();
    public final ActivityController<FMActivity> controller;
    public final FMActivity activity;
    /** The pages and screens of other apps that the game opened, oldest first. */
    public final List<Intent> opened = new ArrayList<>();

    private final Application app;
    /**
     * toastsSeen, dialogSeen, screenSeen and logsSeen record what see() has already printed;
     * closed makes "the game closes" print once.
     */
    private int toastsSeen;
    private AlertDialog dialogSeen;
    private View screenSeen;
    private int logsSeen;
    private boolean closed;

    /** gallery: the folder of the gallery's images, or null for none; store: the billing stand-in. */
    public Game(File gallery, PlayBillingStandIn store) throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // Empties UnityPlayer.messages so this game starts with none recorded.
        UnityPlayer.messages.clear();
        // Every AsyncTask is routed through the counter onto the single background thread, which
        // is what lets settle() tell when network work is finished.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        ulu = (UluServer) new UluServer(ULU_APP_ID).start();
        SdkUtils.SERVER_URL = ulu.url();
        Map<String, Set<String>> facets = new HashMap<>();
        facets.put(PRIME_ACCOUNT, new HashSet<>(Collections.singletonList("amzn1.facet.386")));
        facets.put(PLAIN_ACCOUNT, new HashSet<>());
        prime = (PrimeServer) new PrimeServer(facets).start();
        // HttpUtils.get adds its bearer header only when the url equals GET_PRODUCT_LIST, so the
        // field itself is rewritten and callers that read it still match.
        HttpUtils.GET_PRODUCT_LIST = prime.local(HttpUtils.GET_PRODUCT_LIST);
        HttpUtils.notify = prime.local(HttpUtils.notify);
        // Default account; UnityCalls overwrites it after construction from -Daccount.
        AuthorizationManager.account = PRIME_ACCOUNT;

        // The folder is set before the provider is registered under the "media" authority; null
        // means an empty gallery.
        MediaProvider.folder = gallery;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        this.store = store;
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "BillingService"), store);
        Intent adId = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adId, new ComponentName("com.google.android.gms", "AdIdService"), adIds);

        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(FMActivity.class).setup();
        activity = controller.get();
        // Lets startup tasks finish, then prints whatever the player sees at launch.
        settle();
        see();
    }

    /** Makes one of Unity's calls, "Class.method [argument]", or a player's "Player.tap <button>". */
    public Object call(String line) throws Exception {
        // The line is split at the first space only, so "Player.tap Buy now" gives the name
        // "Player.tap" and the argument "Buy now".
        String[] parts = line.trim().split(" ", 2);
        String name = parts[0];
        String argument = parts.length > 1 ? parts[1] : null;
        Object result = null;
        if (name.equals("Player.tap")) {
            tap(argument);
        } else {
            // Everything before the first dot is the class and the rest is the method, so "Foo.bar
            // x" looks up a static bar in each Foo of PACKAGES.
            Method method = find(name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.') + 1));
            method.setAccessible(true); // Unity reaches private static methods too
            // The receiver is null because only static methods are looked up.
            result = method.invoke(null, arguments(method, argument));
            if (method.getReturnType() != void.class) {
                // Byte arrays are printed element by element, since their toString shows no
                // content.
                System.out.println("  returns " + (result instanceof byte[] ? Arrays.toString((byte[]) result) : result));
            }
        }
        // The order matters: background results can start another app's screen, answering it can
        // trigger more work, and see() runs last so it reports the final state.
        settle();
        answerWaitingApps();
        see();
        return result;
    }

    /** The player leaves the game: it goes to the background and the alarms still set fire. */
    public void leave() {
        // Pause comes before stop, as in the real lifecycle.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        // The app's one listed process is marked as cached, so code that checks its importance
        // treats the game as being in the background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every scheduled alarm is fired once, whatever its trigger time, by resending the intent
        // saved in its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The system hands a fired alarm's broadcast to the receiver with a context of its own.
            app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        }
        // Lets the receivers run, so their notifications are posted before the list is read.
        settle();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Each notification is expected to have a resource small icon and a content intent
            // with a component, since both are read here.
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [icon " + app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + ", channel " + n.getChannelId() + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + "]");
        }
    }

    public void stop() {
        ulu.stop();
        prime.stop();
    }

    /** Runs the main looper and the background tasks until both are idle. */
    public static void settle() {
        // At most 1000 rounds with a 10 ms sleep, about ten seconds, after which it returns
        // quietly whether or not things are idle.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both are checked after idling, because a background task that finishes can post new
            // work to the main looper.
            if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without an error.
                return;
            }
        }
    }

    /**
     * Returns the first declared static method of that name, whatever its visibility; among
     * overloads the pick follows getDeclaredMethods order. A class missing from one package falls
     * through to the next, and "Class.method" is thrown when none matches.
     */
    private static Method find(String className, String methodName) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                for (Method method : Class.forName(pkg + className).getDeclaredMethods()) {
                    if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())) {
                        return method;
                    }
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(className + "." + methodName);
    }

    /** Unity's string argument as the method's parameters; a Context is the current activity. */
    private static Object[] arguments(Method method, String argument) {
        // Context parameters are filled from UnityPlayer.currentActivity, so only the other
        // parameters use up Unity's argument.
        Class<?>[] types = method.getParameterTypes();
        int given = 0;
        for (Class<?> type : types) {
            given += type == Context.class ? 0 : 1;
        }
        // With more than one such parameter the argument is split on spaces; with one it is kept
        // whole, spaces included. For (Context, String, boolean) and "abc true" this gives
        // [currentActivity, "abc", true].
        String[] values = argument == null ? new String[0] : given > 1 ? argument.split(" ") : new String[]{argument};
        Object[] arguments = new Object[types.length];
        for (int i = 0, v = 0; i < types.length; i++) {
            if (types[i] == Context.class) {
                arguments[i] = UnityPlayer.currentActivity;
                continue;
            }
            // Missing values become null, or false for a primitive boolean, which invoke cannot
            // take as null. Surplus values are ignored.
            String value = v < values.length ? values[v++] : null;
            if (value == null) {
                arguments[i] = types[i] == boolean.class ? false : null;
            } else if (types[i] == boolean.class) {
                arguments[i] = Boolean.parseBoolean(value);
            } else if (types[i] == File.class) {
                arguments[i] = new File(value);
            } else if (types[i] == Uri.class) {
                arguments[i] = Uri.parse(value);
            } else if (types[i] == byte[].class) {
                arguments[i] = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            } else {
                // Any other parameter type gets the String as it is, so only String-compatible
                // parameters can be called this way.
                arguments[i] = value;
            }
        }
        return arguments;
    }

    /** The gallery and the store's purchase screen give their answers. */
    private void answerWaitingApps() {
        // Drains the started activities one at a time, settling after each, so an app started
        // while another is being answered is handled in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PlayBillingStandIn.PURCHASE_SCREEN.equals(intent.getAction())) {
                System.out.println("  store: purchase screen for " + intent.getStringExtra("sku"));
                Instrumentation.ActivityResult answer = store.answer(intent);
                // The purchase result goes straight to onActivityResult with
                // GooglePayManager.REQUEST_CODE, not matched to the request that started the
                // screen.
                shadowOf(activity).callOnActivityResult(GooglePayManager.REQUEST_CODE, answer.getResultCode(), answer.getResultData());
            } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
                Intent picked = MediaProvider.pickNewest();
                System.out.println("  gallery: picked " + (picked == null ? "nothing" : picked.getData()));
                // receiveResult matches the pick request that started the gallery; an empty
                // gallery is answered as cancelled.
                shadowOf(activity).receiveResult(intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Permission requests are only printed; no grant or denial is sent back.
                System.out.println("  asks for: " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            } else {
                // Every other intent, such as a browser page, is only recorded in opened.
                opened.add(intent);
                System.out.println("  opened: " + intent.getAction() + " " + intent.getData());
            }
            settle();
        }
    }

    /** Prints what the player sees that is new: a toast, a dialog, a screen, the game closing, the log. */
    private void see() {
        // The toast count is cumulative, so if several toasts came since the last look only the
        // latest one's text is printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so each dialog is printed once, and only while it is showing.
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage() + " ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view counts as the screen; a new instance prints its
        // buttons in tree order.
        View screen = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (screen != null && screen != screenSeen) {
            screenSeen = screen;
            List<Button> buttons = new ArrayList<>();
            find(screen, buttons);
            StringBuilder texts = new StringBuilder();
            for (Button button : buttons) {
                texts.append(" [").append(button.getText()).append("]");
            }
            System.out.println("  screen:" + texts);
        }
        if (activity.isFinishing() && !closed) {
            closed = true;
            System.out.println("  the game closes");
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("unity");
        // logsSeen is an index into the "unity" tag's log list, so each entry is printed once.
        for (; logsSeen < logs.size(); logsSeen++) {
            System.out.println("  log: " + logs.get(logsSeen).msg);
        }
    }

    /** The player taps the button with this text, in the dialog shown or on the screen. */
    private void tap(String text) {
        List<Button> found = new ArrayList<>();
        // A showing dialog takes precedence, so buttons on the screen behind it cannot be tapped.
        if (dialogSeen != null && dialogSeen.isShowing()) {
            found.add(dialogSeen.getButton(AlertDialog.BUTTON_POSITIVE));
            found.add(dialogSeen.getButton(AlertDialog.BUTTON_NEGATIVE));
        } else if (screenSeen != null) {
            find(screenSeen, found);
        }
        for (Button button : found) {
            // Matching ignores case, and the first match is clicked.
            if (button.getText().toString().equalsIgnoreCase(text)) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + text);
    }

    /**
     * Depth-first in child order; a Button is collected without looking inside it.
     */
    private static void find(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
