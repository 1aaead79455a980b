import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Game {
    /** The current screen's state; setting it with setState begins that state. */
    public static int state;

    public static boolean paused;

    /** Milliseconds slept after each frame. */
    public static int frameDelay = 100;

    public static String infoText = "";

    public static boolean soundEnabled = true;

    public static int menuCursor;

    public static int menuId;

    /** The menu's labels, one a cursor position. */
    public static String menuItems[] = new String[0];

    public static Widget widgets[] = new Widget[0];

    public static int screenX, screenY, screenWidth, screenHeight;

    static GameCanvas canvas;

    static Screen screen;

    /** Setting 2 is the chosen save slot. */
    private static byte settings[] = new byte[3];

    /** Save value 0 is the level; a negative one marks an empty slot. */
    private static int saveValues[] = new int[9];

    public Game() {
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // On a first run the settings record cannot be read, so zeroed defaults are written to
        // create it.
        if (!loadRecord(0)) {
            clearRecord(0);
            saveRecord(0);
        }
        // The screen must exist before the canvas is shown, because paint calls Game.screen.paint.
        changeScreen(1);
        Display.getDisplay(Util.midlet).setCurrent(canvas);
    }

    public final void mainLoop() {
        while (true) {
            // Keys and taps arrive on the event thread under the canvas's lock. The update and
            // the clearing of the bits after it hold that lock too, so no press falls between them.
            synchronized (canvas) {
                if (paused) {
                    // While paused nothing updates; the next key press only resumes.
                    paused = canvas.keys == 0;
                } else {
                    screen.update();
                }
                // The bits are cleared every frame, paused or not, so a press counts for one
                // update only.
                canvas.keys = 0;
                canvas.tapped = false;
                Util.frameCount++;
            }
            // Painting stays outside the lock. serviceRepaints waits for the event thread, which
            // may be waiting for the lock in keyPressed.
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Screen 1 is the splash, 2 the title with the save slots and 6 the level. */
    public static final void changeScreen(int id) {
        switch (id) {
            case 1:
                screen = new SplashScreen();
                break;
            case 2:
                screen = new SaveSlotScreen();
                break;
            case 6:
                screen = new LevelScreen();
                break;
        }
        // Every new screen starts in state 0.
        setState(0);
    }

    /** Each state begins with the two soft keys as widgets 0 and 1; the screen adds its own. */
    public static final void setState(int newState) {
        state = newState;
        // The list is emptied first so the soft keys are widgets 0 and 1. paintMenu reads
        // widgets[0].height.
        widgets = new Widget[0];
        addSoftKey(Widget.kindUp, "OK", Graphics.BOTTOM | Graphics.LEFT);
        addSoftKey(Widget.kindDown, "Back", Graphics.BOTTOM | Graphics.RIGHT);
        screen.enterState();
    }

    private static void addSoftKey(int kind, String text, int anchor) {
        final Widget widget = new Widget(kind, null);
        widget.text = text;
        // Each soft key is a third of the screen wide and two pixels taller than its font.
        widget.setSize(screenWidth / 3, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                widget.fontSize).getHeight() + 2);
        addWidget(widget, 0, 0, screenX, screenY, screenWidth, screenHeight, anchor);
    }

    /**
     * Places the widget inside the area by anchor, x and y pixels in from the anchored edges: a
     * BOTTOM widget sits y pixels above the area's bottom, and an HCENTER one is centred x pixels
     * from its left. A widget with an image takes the image's size.
     */
    public static final void addWidget(Widget widget, int x, int y, int areaX, int areaY,
            int areaWidth, int areaHeight, int anchor) {
        if (widget.image != null) {
            widget.setSize(widget.image.getWidth(), widget.image.getHeight());
        }
        widget.setBounds(areaX + ((anchor & Graphics.RIGHT) != 0 ? 0 : x),
                areaY + ((anchor & Graphics.BOTTOM) != 0 ? 0 : y),
                (anchor & Graphics.HCENTER) != 0 ? 0 : areaWidth - x,
                (anchor & Graphics.VCENTER) != 0 ? 0 : areaHeight - y, anchor);
        // Widgets are appended, so their indices follow the order of the addWidget calls.
        widgets = Widget.insertGap(widgets, widgets.length, 1);
        widgets[widgets.length - 1] = widget;
    }

    /** Whether a key in mask was pressed for this update; -1 asks for any key. */
    public static final boolean isKeyPressed(int mask) {
        return (canvas.keys & mask) != 0;
    }

    /** Whether a tap of this update fell inside the rectangle. */
    public static final boolean isPointerIn(int x, int y, int width, int height) {
        // inRect includes both corners, hence the - 1. A 10-wide rectangle at x 0 covers 0 to 9.
        return canvas.tapped
                && Util.inRect(canvas.pointerX, canvas.pointerY, x, y, x + width - 1, y + height - 1);
    }

    public static final boolean isWidgetPressed(int kind) {
        for (int i = 0; i < widgets.length; i++) {
            final Widget widget = widgets[i];
            if (widget.kind == kind && widget.visible
                    && isPointerIn(widget.x, widget.y, widget.width, widget.height)) {
                return true;
            }
        }
        return false;
    }

    /**
     * LEFT/'4' and RIGHT/'6' move the cursor, wrapping at both ends. Returns the cursor when a
     * select key or the left soft key's widget is pressed, -2 for the back key or its widget, and
     * -1 otherwise.
     */
    public static final int getMenuAction() {
        final int count = menuItems.length;
        // 0x4010 is LEFT or '4'; 0x8040 below is RIGHT or '6'.
        if (isKeyPressed(0x4010)) {
            // Adding count keeps the result non-negative: cursor 0 of 3 wraps to 2. menuItems must
            // not be empty when LEFT or RIGHT is pressed.
            menuCursor = (menuCursor - 1 + count) % count;
        }
        if (isKeyPressed(0x8040)) {
            menuCursor = (menuCursor + 1) % count;
        }
        // 0x50020 is the left soft key, FIRE or '5'. Select is tested before back, so a frame with
        // both returns the cursor.
        if (isKeyPressed(0x50020) || isWidgetPressed(Widget.kindUp)) {
            return menuCursor;
        }
        if (isKeyPressed(0x20000) || isWidgetPressed(Widget.kindDown)) {
            return -2;
        }
        return -1;
    }

    /** The label under the cursor in the middle of the screen, infoText above the soft keys. */
    public static final void paintMenu(Graphics g) {
        Util.drawText(g, menuItems[menuCursor], 0xffffffff, 0xff000000, screenX,
                screenY, screenWidth, screenHeight, 495, Graphics.HCENTER | Graphics.VCENTER);
        Util.drawText(g, infoText, 0xffffffff, 0xff000000, screenX, screenY, screenWidth,
                screenHeight - widgets[0].height, 495, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** Fills the screen with an ARGB colour; MIDP fills are opaque, so alpha is not used. */
    public static final void fillScreen(Graphics g, int color) {
        // The alpha byte is masked off before setColor.
        g.setColor(color & 0xffffff);
        g.fillRect(screenX, screenY, screenWidth, screenHeight);
    }

    public static final void playMusic(int id, int volume, int loopCount) {
        Sound.start("/music" + id + ".wav", volume, loopCount);
    }

    public static final byte getSetting(int i) {
        return settings[i];
    }

    public static final void setSetting(int i, int value) {
        settings[i] = (byte) value;
    }

    public static final int getSaveValue(int i) {
        return saveValues[i];
    }

    public static final void setSaveValue(int i, int value) {
        saveValues[i] = value;
    }

    /** Record 0 is the settings; record 1 is the save of the slot in setting 2, a store a slot. */
    private static String recordName(int id) {
        // Record 1 follows setting 2, so changing that setting switches the store that loads and
        // saves use.
        return id == 0 ? "settings" : "slot" + settings[2];
    }

    /** Returns false, leaving the values as they may be, when the record cannot be read. */
    public static final boolean loadRecord(int id) {
        try {
            // false: a missing store is not created; it throws, and this returns false.
            final RecordStore store = RecordStore.openRecordStore(recordName(id), false);
            try {
                final byte data[] = store.getRecord(1);
                if (id == 0) {
                    System.arraycopy(data, 0, settings, 0, settings.length);
                } else {
                    for (int i = 0; i < saveValues.length; i++) {
                        // Value i is the big-endian int at byte 4i, so nine values take 36 bytes.
                        // A shorter record throws partway, after the earlier values were already
                        // overwritten.
                        saveValues[i] = Util.readInt(data, i << 2);
                    }
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void saveRecord(int id) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            if (id == 0) {
                out.write(settings);
            } else {
                for (int i = 0; i < saveValues.length; i++) {
                    // writeInt is big-endian, matching Util.readInt in loadRecord.
                    out.writeInt(saveValues[i]);
                }
            }
            final byte data[] = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(recordName(id), true);
            try {
                // A new store's first record gets id 1, the id that loadRecord reads and later
                // saves overwrite.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // A store that cannot be written keeps the values for this run only.
        }
    }

    /** Clearing record 1 leaves the slot empty. */
    public static final void clearRecord(int id) {
        if (id == 0) {
            settings = new byte[settings.length];
        } else {
            saveValues = new int[saveValues.length];
            // The other eight values stay 0.
            saveValues[0] = -1;
        }
    }
}
