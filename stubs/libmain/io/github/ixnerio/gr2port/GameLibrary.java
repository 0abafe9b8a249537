/*
 * Stand-in for the game library libmain (SDL and the recompiled game, native code that can't be
 * had here). Under Robolectric its natives are these shadows, listed in robolectric.properties.
 * It holds the game's settings in memory, describes them as the pages that the launcher shows,
 * and keeps what the on-screen controls and SDL hand to the game.
 */
package io.github.ixnerio.gr2port;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

final class GameLibrary {
    /** The commit this build was made from. */
    static final String BUILD = "4d2b9c81f07a3e5d6c1b8a9f2e4d7c0b3a5f6e91";

    private static final String[] TITLES = { "Game", "Graphics", "Controls", "Online" };

    /** A row of a page: its kind, the setting it shows, its label and its fixed fields. */
    private record Row(int page, String kind, String key, String label, String fixed) { }

    private static final Row[] ROWS = {
        new Row(0, "heading", null, "Game", "{}"),
        new Row(0, "button", "game_folder", "Game Folder", "{action:'folder'}"),
        new Row(0, "button", "game_folder", "Open Game Folder", "{action:'open_folder'}"),
        new Row(0, "button", null, "Move Userdata Folder", "{action:'user_folder'}"),
        new Row(0, "note", null,
            "The game folder holds the game and its update. Help: https://example.org/help", "{}"),
        new Row(1, "heading", null, "Graphics", "{}"),
        new Row(1, "choice", "driver", "Driver", "{restart:true}"),
        new Row(1, "button", null, "Install Driver", "{action:'install_driver'}"),
        new Row(1, "switch", "vsync", "V-Sync", "{}"),
        new Row(1, "choice", "aspect", "Aspect Ratio", "{choices:['16:9','21:9','4:3'],picks:2}"),
        new Row(1, "slider", "scale", "Resolution Scale", "{low:50,high:200,unit:'%',fallback:100}"),
        new Row(1, "slider", "fps", "Frame Limit",
            "{low:0,high:120,unit:' fps',fallback:30,zero:'Off'}"),
        new Row(2, "heading", null, "On Screen Controls", "{}"),
        new Row(2, "switch", "on", "On Screen Controls", "{}"),
        new Row(2, "slider", "size", "Button Size", "{low:50,high:200,unit:'%',fallback:100}"),
        new Row(2, "slider", "opacity", "Opacity", "{low:10,high:100,unit:'%',fallback:50}"),
        new Row(2, "slider", "hide_after", "Hide After",
            "{low:0,high:60,unit:' s',fallback:10,zero:'Never'}"),
        new Row(2, "button", "layout", "Edit Layout", "{action:'layout'}"),
        new Row(2, "binding", "camera", "Reset Camera", "{layout:'playstation'}"),
        new Row(2, "binding", "turn", "Quick Turn", "{layout:'playstation',together:true}"),
        new Row(3, "text", "account_name", "Account", "{}"),
        new Row(3, "text", "account_password", "Password", "{secret:true}"),
        new Row(3, "button", null, "Sign Out", "{}"),
    };

    private static final Map<String, String> DEFAULTS = Map.ofEntries(
        Map.entry("game_folder", ""), Map.entry("driver", "0"), Map.entry("vsync", "1"),
        Map.entry("aspect", "0"), Map.entry("scale", "100"), Map.entry("fps", "30"),
        Map.entry("on", "1"), Map.entry("size", "100"), Map.entry("opacity", "50"),
        Map.entry("hide_after", "10"), Map.entry("layout", ""), Map.entry("camera", "r3"),
        Map.entry("turn", "l1,r1"), Map.entry("account_name", ""),
        Map.entry("account_password", ""));

    static final Map<String, String> settings = new HashMap<>(DEFAULTS);
    static Map<String, String> saved;
    /** When set, saving fails, as on a full disk. */
    static boolean diskFull;
    /** When set, the settings read back damaged. */
    static boolean damaged;
    /** The folders of the drivers installed, in order. */
    static final List<String> drivers = new ArrayList<>();

    // What the on-screen controls and SDL last handed to the game.
    static int[] sheet, shown;
    static int sheetWidth, sheetHeight, padButtons, padSticks = -1;
    static float fade;
    static final List<float[]> touches = new ArrayList<>(), axes = new ArrayList<>(),
        hats = new ArrayList<>();

    private GameLibrary() {
    }

    static void reset() {
        settings.clear();
        settings.putAll(DEFAULTS);
        saved = null;
        diskFull = damaged = false;
        drivers.clear();
        sheet = shown = null;
        sheetWidth = sheetHeight = padButtons = 0;
        padSticks = -1;
        fade = 0;
        touches.clear();
        axes.clear();
        hats.clear();
    }

    private static int number(String key) {
        return Integer.parseInt(settings.get(key));
    }

    private static JSONObject json(Row row) throws JSONException {
        JSONObject spec = new JSONObject(row.fixed()).put("kind", row.kind())
            .put("label", row.label());
        String value = row.key() == null ? "" : settings.get(row.key());
        switch (row.kind()) {
            case "switch": return spec.put("on", "1".equals(value));
            case "text": return spec.put("text", value);
            case "slider": return spec.put("value", Integer.parseInt(value));
            case "binding":
                return spec.put("inputs", new JSONArray(value.isEmpty()
                    ? List.of() : Arrays.asList(value.split(","))));
            case "choice":
                if ("driver".equals(row.key())) {
                    JSONArray choices = new JSONArray().put("System");
                    for (String driver : drivers) choices.put("Driver " + driver);
                    spec.put("choices", choices);
                }
                return spec.put("choice", Integer.parseInt(value));
        }
        String action = spec.optString("action");
        if ("folder".equals(action)) {
            spec.put("label", row.label() + (value.isEmpty() ? "" : ": " + value));
        } else if ("open_folder".equals(action)) {
            spec.put("path", value);
        } else if ("layout".equals(action)) {
            spec.put("layout", value).put("size", number("size"));
        }
        return spec;
    }

    static byte[] pages() {
        try {
            JSONArray pages = new JSONArray();
            for (int page = 0; page < TITLES.length; page++) {
                JSONArray rows = new JSONArray();
                for (Row row : ROWS) if (row.page() == page) rows.put(json(row));
                pages.put(new JSONObject().put("title", TITLES[page]).put("rows", rows));
            }
            return pages.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies a row's new value by its kind; null for a row that does not exist. */
    static byte[] change(int page, int index, String value) {
        Row row = null;
        for (Row each : ROWS) {
            if (each.page() == page && index-- == 0) row = each;
        }
        if (row == null) return null;
        if (row.fixed().contains("install_driver")) {
            drivers.add(value);
        } else if (row.key() != null) {
            settings.put(row.key(), value);
        } else if (row.kind().equals("button")) {
            // Signing out clears the account.
            settings.put("account_name", "");
            settings.put("account_password", "");
        }
        return pages();
    }

    /** Every setting back to its default but the account's. */
    static byte[] defaults() {
        for (Map.Entry<String, String> setting : DEFAULTS.entrySet()) {
            if (!setting.getKey().startsWith("account_")) {
                settings.put(setting.getKey(), setting.getValue());
            }
        }
        return pages();
    }

    /** The game's natives that the launcher calls. */
    @Implements(LauncherActivity.class)
    public static class Launcher extends ShadowActivity {
        @Implementation
        protected static byte[] nativePages() {
            return pages();
        }

        @Implementation
        protected static boolean nativeSave() {
            if (diskFull) return false;
            saved = new HashMap<>(settings);
            return true;
        }

        @Implementation
        protected static byte[] nativeDefaults() {
            return defaults();
        }

        @Implementation
        protected static byte[] nativeChange(int page, int row, byte[] value) {
            return change(page, row, new String(value, StandardCharsets.UTF_8));
        }

        @Implementation
        protected static boolean nativeHoldsGame() {
            String[] inside = new File(settings.get("game_folder")).list();
            return inside != null && inside.length > 0;
        }

        @Implementation
        protected static byte[] nativeBuild() {
            return BUILD.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** The game's side of the on-screen controls. */
    @Implements(className = "io.github.ixnerio.gr2port.OnScreenControls")
    public static class Controls extends ShadowViewGroup {
        @Implementation
        protected static byte[] nativeSettings() {
            if (damaged) return "{\"on\":".getBytes(StandardCharsets.UTF_8);
            try {
                return new JSONObject().put("on", "1".equals(settings.get("on")))
                    .put("size", number("size")).put("opacity", number("opacity"))
                    .put("hide_after", number("hide_after")).put("layout", settings.get("layout"))
                    .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected static boolean nativeChange(boolean on, int size, int opacity, int hide,
            byte[] layout) {
            settings.put("on", on ? "1" : "0");
            settings.put("size", Integer.toString(size));
            settings.put("opacity", Integer.toString(opacity));
            settings.put("hide_after", Integer.toString(hide));
            settings.put("layout", new String(layout, StandardCharsets.UTF_8));
            return true;
        }

        @Implementation
        protected static void nativeShow(int[] clips, int count, float fade, int width, int height) {
            shown = clips == null ? null : Arrays.copyOf(clips, count * 6);
            GameLibrary.fade = fade;
        }

        @Implementation
        protected static void nativeSheet(int[] pixels, int width, int height) {
            sheet = pixels;
            sheetWidth = width;
            sheetHeight = height;
        }

        @Implementation
        protected static void nativePad(int held, int sticks) {
            padButtons = held;
            padSticks = sticks;
        }
    }

    /** SDL's touch input. */
    @Implements(SDLActivity.class)
    public static class Sdl extends ShadowActivity {
        @Implementation
        protected static void onNativeTouch(int device, int finger, int action, float x, float y,
            float pressure) {
            // SDL's onNativeTouch passes each touch to its native code, but this shadow only
            // appends the touch to touches as device, finger, action, x, y and pressure.
            touches.add(new float[] { device, finger, action, x, y, pressure });
        }
    }

    /** SDL's joystick input. */
    @Implements(SDLControllerManager.class)
    public static class Joysticks {
        @Implementation
        protected static void onNativeJoy(int device, int axis, float value) {
            // SDL's onNativeJoy passes the axis value to its native joystick code, but here the
            // value is only recorded in axes.
            axes.add(new float[] { device, axis, value });
        }

        @Implementation
        protected static void onNativeHat(int device, int hat, int x, int y) {
            // SDL's onNativeHat feeds the hat position to its native side, but this shadow only
            // records the device, the hat and its x and y in hats.
            hats.add(new float[] { device, hat, x, y });
        }
    }
}
