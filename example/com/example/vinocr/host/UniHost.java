/*
 * The host's part of the uni-app runtime, run under Robolectric (the Android host here): it maps a
 * module name to its class through the plugin registration file shipped with the main code,
 * creates the module with an instance whose context is a running host Activity, calls a
 * @UniJSMethod by name (off the UI thread where the method asks for it), starts the activities
 * that the modules and their screens start, hands their results back to the caller (the host
 * Activity forwards them to its modules) and runs the main looper until a callback answers. The
 * camera is a device: one back camera is registered through Robolectric's camera shadows, and it
 * gives no frames.
 */
package com.example.vinocr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.ImageFormat;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UniHost {

    private static final String PLUGIN_FILE = "src/main/assets/dcloud_uniplugins.json";
    private static final long STEP_MS = 50;

    /** The host page: it forwards activity results to its modules, as uni-app does. */
    public static class HostActivity extends Activity {
        final List<UniModule> modules = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            for (UniModule module : modules) {
                module.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** A running activity, who started it and with which request code. */
    private static class Running {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private static boolean mlKitStarted;

    public final List<Object> replies = new CopyOnWriteArrayList<>();
    private final HostActivity host;
    private final List<Running> running = new ArrayList<>();

    public UniHost() throws Exception {
        registerBackCamera();
        startProviders();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    public HostActivity getHost() {
        return host;
    }

    /** Creates the module registered under the given name, as uni-app does for a page. */
    public UniModule module(String name) throws Exception {
        JSONObject config = JSON.parseObject(new String(Files.readAllBytes(Paths.get(PLUGIN_FILE)), StandardCharsets.UTF_8));
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if (name.equals(plugin.getString("name"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = new UniModule.Instance(host);
                    host.modules.add(module);
                    return module;
                }
            }
        }
        throw new IllegalArgumentException("no module registered as " + name);
    }

    /**
     * Calls a JS method: the given arguments fill its leading parameters, each UniJSCallback
     * parameter gets a callback that records the reply.
     */
    public void call(UniModule module, String methodName, Object... args) throws Exception {
        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + methodName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] params = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                params[i] = (UniJSCallback) replies::add;
            } else {
                params[i] = next < args.length ? args[next++] : null;
            }
        }
        Method target = method;
        Runnable invoke = () -> {
            try {
                target.invoke(module, params);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            Thread thread = new Thread(invoke, "uni-js");
            thread.start();
            while (thread.isAlive()) {
                step();
            }
        }
    }

    /** Runs the host until a reply arrives or the time limit passes; null on time out. */
    public Object awaitReply(long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (replies.isEmpty() && System.nanoTime() < deadline) {
            step();
        }
        return replies.isEmpty() ? null : replies.remove(0);
    }

    /** Runs the host for the given time, whatever arrives. */
    public void runFor(long ms) {
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < deadline) {
            step();
        }
    }

    /** One turn: starts what was started, hands back what finished, runs the looper on. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        startRequested(host);
        for (Running r : new ArrayList<>(running)) {
            Activity activity = r.controller.get();
            startRequested(activity);
            if (activity.isFinishing()) {
                running.remove(r);
                if (r.requestCode >= 0) {
                    shadowOf(r.caller).receiveResult(r.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                r.controller.pause().stop().destroy();
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void startRequested(Activity caller) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started.intent).setup();
                running.add(new Running(controller, caller, started.intent, started.requestCode));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The newest running activity of the given class, or null. */
    public <T extends Activity> T top(Class<T> cls) {
        for (int i = running.size() - 1; i >= 0; i--) {
            Activity activity = running.get(i).controller.get();
            if (cls.isInstance(activity)) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    /** Taps, in the newest running activity, the view that shows the given word. */
    public boolean tap(String word) {
        for (int i = running.size() - 1; i >= 0; i--) {
            View view = find(running.get(i).controller.get().getWindow().getDecorView(), word);
            if (view != null) {
                (view.isClickable() || !(view.getParent() instanceof View) ? view : (View) view.getParent()).performClick();
                return true;
            }
        }
        return false;
    }

    private static View find(View view, String word) {
        if ((view instanceof TextView && word.contentEquals(((TextView) view).getText()))
                || word.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Closes every running activity, as when the user leaves the app. */
    public void closeAll() {
        for (int i = running.size() - 1; i >= 0; i--) {
            running.get(i).controller.get().finish();
        }
        runFor(200);
    }

    /** Starts the content providers that the manifest declares, as Android does when the app starts. */
    @SuppressWarnings("unchecked")
    private static void startProviders() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            if (provider.name.endsWith(".MlKitInitProvider")) {
                // ML Kit keeps its context in a static field, which outlives one test's application.
                if (mlKitStarted) {
                    continue;
                }
                mlKitStarted = true;
            }
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    private static void registerBackCamera() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = org.robolectric.shadow.api.Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The map takes HAL formats: JPEG is written as BLOB (0x21).
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(0x21, new Size(640, 480))
                .build());
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics);
    }
}
