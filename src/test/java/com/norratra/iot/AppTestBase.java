package com.norratra.iot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norratra.iot.api.CloudApi;
import com.norratra.iot.api2.ApiService;
import com.norratra.iot.base.App;
import com.norratra.iot.callback.ErrorCallback;
import com.norratra.iot.callback.ResultCallback;
import com.norratra.iot.callback.ResultCallbackAdapter;
import com.norratra.iot.entity.User;
import com.norratra.iot.network.api.ApiClient;
import com.norratra.iot.standin.CloudStandIn;
import com.norratra.iot.utils.AesUtils;
import com.norratra.iot.utils.SmsCountdown;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: one cloud stand-in for the whole run, the app pointed at it, and the
 * steps a user takes between screens (Robolectric starts no activity by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so the first test's setup starts it and every later test class in the same JVM
     * shares it; nothing here stops it.
     */
    protected static CloudStandIn server;
    /**
     * Counter behind newPhone; it only grows, so numbers never repeat within the run.
     */
    private static int phones;
    /**
     * Seeded from the clock and then counted up by imei, so the IMEIs of one run differ from those
     * of another.
     */
    private static long imeis = 100000 + System.nanoTime() % 800000;
    /** RxJava's io work (the app's requests, up to handing each answer to the main thread), counted while it runs. */
    private static final AtomicInteger ioWork = new AtomicInteger();
    /**
     * Daemon threads, so a pool left running never keeps the JVM alive after the tests. A cached
     * pool starts a thread per waiting task, so no request queues behind another.
     */
    private static final ExecutorService ioThreads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "io");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The count goes up before the task is handed to the pool and comes down only in finally after
     * it ran. A task that is queued but not started, or one that threw, is therefore still counted
     * correctly, and ioWork reads 0 only when no io work remains.
     */
    private static final Scheduler countedIo = Schedulers.from(task -> {
        ioWork.incrementAndGet();
        ioThreads.execute(() -> {
            try {
                task.run();
            } finally {
                ioWork.decrementAndGet();
            }
        });
    });

    /**
     * The Robolectric application of the current test, set in pointAppAtStandIn.
     */
    protected Application app;
    protected final CloudApi cloudApi = ApiService.getInstance();

    @Before
    public void pointAppAtStandIn() throws Exception {
        if (server == null) {
            server = CloudStandIn.start(0);
        }
        app = RuntimeEnvironment.getApplication();
        // Installed every test so that work the app puts on Schedulers.io() runs on countedIo,
        // where forgetProcessState can see it.
        RxJavaPlugins.setIoSchedulerHandler(io -> countedIo);
        App.prefs.put("serverUrl", server.baseUrl());
        App.prefs.put("deviceUdpPort", server.devicePort());
    }

    /**
     * A test ends only once every request the app sent has its answer shown (an answer left in
     * flight would land in the next test's screens); then the app's static state is forgotten, as
     * it outlives a test here while a real process would have ended.
     */
    @After
    public void forgetProcessState() throws Exception {
        // No io task, no OkHttp call running or queued, and an idle main looper, so answers posted
        // back have been handled. waitFor gives this 15 s before the test fails.
        waitFor(() -> ioWork.get() == 0 && unansweredCalls() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        // Clearing EventBus's static default instance makes the next getDefault build a fresh bus,
        // so subscribers registered by this test's screens get nothing in the next test.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        App.currentUser = null;
        App.cache.clear();
        App.deviceTypes.clear();
        forgetCountdown();
        // The 800 ms tap guard is static too.
        Field lastTap = App.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        // Half of Long.MIN_VALUE keeps "now minus last tap" huge and positive if the guard
        // subtracts it from the current time, so the next test's first tap passes. Long.MIN_VALUE
        // itself would overflow that subtraction.
        lastTap.set(null, Long.MIN_VALUE / 2);
    }

    /** Ends the SMS countdown, static too, as a new process would. */
    protected static void forgetCountdown() throws ReflectiveOperationException {
        Field running = SmsCountdown.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        // Put back to a full 60-second count.
        SmsCountdown.countdownSeconds = 60;
    }

    /** Calls of the app's HTTP client still running or queued (Retrofit's enqueued calls hand on their answers before they end). */
    private static int unansweredCalls() throws ReflectiveOperationException {
        // Retrofit's create returns a java.lang.reflect.Proxy. Its invocation handler holds the
        // Retrofit instance in a field, which is found here by its type rather than by its name.
        Object service = Proxy.getInvocationHandler(ApiClient.getInstance().userService);
        for (Field field : service.getClass().getDeclaredFields()) {
            if (field.getType() == Retrofit.class) {
                field.setAccessible(true);
                // Casts the call factory to the OkHttpClient the app built Retrofit on. Its
                // dispatcher counts both the calls executing and those waiting for a free slot.
                Dispatcher calls = ((OkHttpClient) ((Retrofit) field.get(service)).callFactory()).dispatcher();
                return calls.runningCallsCount() + calls.queuedCallsCount();
            }
        }
        // Reached when the handler holds no Retrofit field, which ends the test with this message.
        throw new AssertionError("no Retrofit behind the app's services");
    }

    /** Points the app at a loopback port where nothing listens, so its requests fail to connect; serverUrl = server.baseUrl() ends it. */
    protected static void cloudUnreachable() throws IOException {
        int closed;
        // Port 0 lets the OS pick a free port, bound on loopback only. The try closes the socket,
        // so nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Only the ":port/" part changes: a base URL holding ":41234/" with closed port 41500
        // becomes ":41500/", and everything else stays.
        App.prefs.put("serverUrl", server.baseUrl().replace(":" + server.port() + "/", ":" + closed + "/"));
    }

    /** A fresh valid mainland mobile number, unique in the run (the stand-in lives as long). */
    protected static String newPhone() {
        // %04d pads the counter to four digits after "1380000", so the first call gives
        // 13800000001, eleven digits.
        return String.format("1380000%04d", ++phones);
    }

    /**
     * Runs the main looper (network answers arrive from other threads) until the condition holds;
     * a view that the answer has yet to fill reads as not yet.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        // 15 s of wall time. Each pass moves the looper clock 50 ms and runs what fell due, then
        // sleeps 10 ms so io threads can post their answers.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!holds(condition)) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which the catch below wraps in another one.
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Also turns an interrupted sleep, or any exception from the condition other than
            // NullPointerException, into a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * A NullPointerException counts as "not yet", so a condition may read a field or view that the
     * answer has yet to fill, and it is simply tried again.
     */
    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** The row at a position, after the list has been laid out on a phone-sized screen; null when it has none. */
    protected static View row(RecyclerView list, int position) {
        // An exact 1080x4000 px size lets the RecyclerView bind rows without a window. A row
        // beyond 4000 px, or a position past the end, stays unbound and gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Creates a room of the logged-in user at the cloud, with a 1x1 PNG icon and the given devices. */
    protected void room(String name, String... devices) throws IOException {
        // The same file each call, overwritten, in the app's cache dir.
        File icon = new File(app.getCacheDir(), "room.png");
        Files.write(icon.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        // call gives null only after an error, so this fails when the cloud refuses the room.
        assertNotNull(call(a -> cloudApi.createRoom(name, icon, String.join(",", devices), a)));
    }

    /** A callback for either callback type of CloudApi; the answer is the data, or the error. */
    protected static class Answer<T> implements ResultCallback<T, Throwable>, ErrorCallback<T, Throwable> {
        /**
         * Null until a callback fires; call waits for it to turn non-null.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T data) {
            // Null data is stored as "" so that the wait in call still ends; call then returns ""
            // rather than null.
            value.set(data == null ? "" : data);
        }

        @Override
        public void onError(Throwable e) {
            // An error without a Throwable still marks the call as failed, through a plain
            // Exception.
            value.set(e == null ? new Exception() : e);
        }

        @Override
        public void showError(Throwable e) {
            // ErrorCallback's path, handled exactly like onError.
            onError(e);
        }
    }

    /** Runs one of the app's own cloud calls and waits for its answer: the data, or null after an error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static <T> T call(Consumer<Answer> request) {
        // The raw type lets one lambda serve either CloudApi callback type.
        Answer answer = new Answer<>();
        request.accept(answer);
        waitFor(() -> answer.value.get() != null);
        // An unchecked cast: whatever the callback delivered goes to the caller as T.
        return answer.value.get() instanceof Throwable ? null : (T) answer.value.get();
    }

    /** A GSM device's IMEI the cloud has not seen; its last digit picks its type (0 gas, 1 smoke, 2 switch, 3 door). */
    protected static String imei(int type) {
        // With imeis at 334567 and type 2, the counter moves to 334568 and the IMEI is
        // "860000003345682".
        return "86000000" + (++imeis) + type;
    }

    /** Binds the devices to the logged-in user, as the add-device confirmation does; the cloud's names of them. */
    protected List<String> bind(String... imeis) {
        // LinkedHashSet drops repeated IMEIs but keeps the order given.
        List<String> bound = call(a -> cloudApi.bindDevices(new LinkedHashSet<>(Arrays.asList(imeis)), a));
        assertNotNull(bound);
        return bound;
    }

    /** A Wi-Fi curtain joins the network as the provisioning stand-ins make it; its MAC is its device name. */
    protected static String curtain() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Three lines: the command, then the network name and the password.
            byte[] ask = "PROVISION\nhome\nsecret1234".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), server.devicePort()));
            // 64-byte buffer, so a longer reply is cut at 64 bytes.
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.setSoTimeout(5000);
            socket.receive(answer);
            // trim drops surrounding whitespace such as a trailing newline.
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
        }
    }

    /** The fragment on top of a screen's back stack. */
    protected static Fragment top(FragmentActivity screen) {
        // The last fragment in the manager's list; an empty list throws IndexOutOfBoundsException.
        List<Fragment> all = screen.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1);
    }

    /** Lets pending answers and delayed posts run for a while. */
    protected static void settle(long millis) {
        // A wall-clock budget, but each pass moves the looper clock 50 ms and sleeps only 10 ms,
        // so the looper runs ahead. settle(500) makes at most 50 passes, which runs up to about
        // 2.5 s of posted delays.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible, so the activity comes back on screen with
        // its views built.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Opens the screen the app asked Android to start, once it has, and checks its class. */
    protected <T extends Activity> T follow(Class<T> expected) {
        // The new activity gets the very intent the app built, so its extras arrive as sent.
        return launch(expected, started(shadowOf(app)::getNextStartedActivity, expected));
    }

    /** The intent of that class the app handed Android (next reads the activities or services it started), once it has. */
    protected static Intent started(Callable<Intent> next, Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            // Reads started intents until one matches. Every non-matching intent read on the way
            // is consumed and lost to later calls.
            for (Intent intent = next.call(); intent != null; intent = next.call()) {
                // Matched by class name; intents without an explicit component are skipped.
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found.set(intent);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    protected static String lastToast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    protected String text(int resId, Object... args) {
        return app.getString(resId, args);
    }

    /**
     * setText directly, with no key events.
     */
    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        // Fails with the id when the screen has no such view.
        View view = screen.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
    }

    /**
     * Registers a phone account at the stand-in and logs it in through the app's own calls, as
     * register and auto-login do, leaving the session in the app's prefs and App.currentUser.
     */
    protected User signUp(String phone, String password) {
        call(a -> cloudApi.sendVerifyCode(phone, 1, a));
        AtomicReference<User> user = new AtomicReference<>();
        // The password is sent AES-encrypted as Base64. Only onSuccess is overridden, so a refused
        // registration leaves user null and waitFor fails after 15 s.
        cloudApi.register(phone, AesUtils.encryptToBase64(password), server.lastSmsCode(phone), new ResultCallbackAdapter<User, Void>() {
            @Override
            public void onSuccess(User data) {
                user.set(data);
            }
        });
        waitFor(() -> user.get() != null);
        // The session the next call needs: user id, phone and login type 1.
        App.prefs.put("userId", user.get().getUserId());
        App.prefs.put("phoneNumber", phone);
        App.prefs.put("loginType", 1);
        call(a -> cloudApi.autoLogin(a));
        // autoLogin must have filled App.currentUser.
        assertNotNull(App.currentUser);
        return App.currentUser;
    }
}
