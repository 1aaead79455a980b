/*
 * Runs the title, the main menu and a save-slot picker as three states of one screen, with
 * enterState, update and paint all switching on Game.state. The constructor loads the cover
 * frames, the menu strings and the digit glyphs, then reads each slot's summary through loadSlots.
 * In the picker, game setting 2 holds the selected slot. Choosing a slot loads its record, fills
 * an empty one with starting values and moves to screen 6; the confirm action instead clears the
 * slot and rereads the summaries.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SaveSlotScreen implements Screen {
    /**
     * Holds one entry per slot: null when the slot is empty, otherwise three strings taken from
     * save values 0, 3 and 5.
     */
    public String[][] slots = new String[3][];

    /**
     * Rows are inset one pixel from the left and, through itemWidth, made two pixels narrower than
     * the screen, leaving a one-pixel margin on each side.
     */
    private static final int listX = Game.screenX + 1;

    private int listY;

    private static final int itemWidth = Game.screenWidth - 2;

    private int itemHeight;

    public ImageSet frames;

    public ImageSet glyphs;

    /**
     * Frame 4's horizontal position, which paint moves right by 20 pixels per frame and then wraps
     * back.
     */
    private short scrollX = (short) Game.screenX;

    public SaveSlotScreen() {
        Util.openPak("/cover.pak");
        frames = new ImageSet();
        for (int i = 0; i < 15; i++) {
            frames.add(Util.loadImage(i));
        }
        Game.menuItems = Util.split(Util.loadString(15), '\n');
        Util.closePak();

        Util.openPak("/numbers.pak");
        glyphs = new ImageSet();
        for (int i = 0; i < 10; i++) {
            glyphs.add(Util.loadImage(i));
        }
        Util.closePak();

        Game.playMusic(0, (Game.soundEnabled ? Util.musicVolume : 0), 100);
        loadSlots();
        // The three rows are fitted into the screen height minus frame 5's height, which leaves
        // room for the frame-5 confirm widget that enterState anchors at the bottom; coords[0] is
        // the first row's offset and coords[1] the row height.
        final int coords[] = Util.layoutList(Game.screenHeight - frames.getHeight(5), 3, 2, 1);
        listY = Game.screenY + coords[0];
        itemHeight = coords[1];
    }

    public final void enterState() {
        switch (Game.state) {
            case 1:
                return;
            case 2:
                Game.addWidget(new Widget(Widget.kindConfirm, frames.images[5]), (Game.screenWidth >> 1),
                        Game.widgets[0].height, Game.screenX, Game.screenY,
                        Game.screenWidth, Game.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                break;
        }
    }

    private void loadSlots() {
        // Setting 2 is pointed at each slot in turn to read its record, so the player's choice is
        // saved here and restored afterwards; without that, the selection would end on slot 2.
        final byte oldSlot = Game.getSetting(2);
        // The first string is (value 0 + 1) * 8, capped at 100 once it reaches 96: a value of 10
        // gives 88, and 11 gives 96, which is shown as 100.
        for (int i = 0; i < 3; i++) {
            Game.setSetting(2, i);

            // A slot whose record fails to load is cleared and written, so it has a stored record
            // from then on.
            if (!Game.loadRecord(1)) {
                Game.clearRecord(1);
                Game.saveRecord(1);
            }

            // a negative first value marks an empty slot
            slots[i] = (Game.getSaveValue(0) < 0 ? null : new String[] {
                    (new StringBuffer()).append(
                            (Game.getSaveValue(0) + 1) * 8 >= 96 ? 100 : (Game.getSaveValue(0) + 1) * 8)
                            .toString(),
                    (new StringBuffer()).append(Game.getSaveValue(3)).toString(),
                    (new StringBuffer()).append(Game.getSaveValue(5)).toString(), });
        }
        Game.setSetting(2, oldSlot);
    }

    public final void update() {
        switch (Game.state) {
            case 0:
                if (Game.isKeyPressed(-1)) {
                    Game.setState(1);
                    return;
                }
                break;

            case 1:
                switch (Game.getMenuAction()) {
                    case -2:
                        Game.setState(0);
                        break;
                    case 3:
                        Game.setState(2);
                        break;
                }
                if (Game.isKeyPressed(0xc050)) {
                    Sound.play(3);
                    return;
                }
                break;

            case 2:
                for (int i = 0; i < 3; i++) {
                    // The hit boxes match paint: rows are itemHeight tall with a 2-pixel gap, so
                    // row i starts at listY + (itemHeight + 2) * i.
                    if (Game.isPointerIn(listX, listY + (itemHeight + 2) * i, itemWidth,
                            itemHeight)) {
                        Game.setSetting(2, i);
                    }
                }
                if (Game.isKeyPressed(0x2100)) {
                    Game.setSetting(2,
                            (Game.getSetting(2) + 1) % 3);
                    return;
                }
                if (Game.isKeyPressed(0x1000 | 4)) {
                    Game.setSetting(2,
                            (Game.getSetting(2) - 1 + 3) % 3);
                    return;
                }

                if (Game.isKeyPressed(0x50020)
                        || Game.isWidgetPressed(Widget.kindUp)) {

                    // Record 1 is read again because loadSlots leaves the save values holding the
                    // last slot it visited, which need not be the selected one.
                    Game.saveRecord(0);
                    Game.loadRecord(1);

                    // fresh slot: fill in the starting values
                    if (Game.getSaveValue(0) < 0) {
                        Game.setSaveValue(0, 0);
                        Game.setSaveValue(1, 0);
                        Game.setSaveValue(2, 150);
                        Game.setSaveValue(3, 2);
                        Game.setSaveValue(4, 0);
                        Game.setSaveValue(5, 0);
                        Game.setSaveValue(6, 1);
                        Game.setSaveValue(7, 15);
                        Game.setSaveValue(8, 20);
                        Game.saveRecord(1);
                    }
                    Game.changeScreen(6);
                } else {
                    if (Game.isKeyPressed(0x20000) || Game.isWidgetPressed(Widget.kindDown)) {
                        Game.setState(1);
                        Game.menuCursor = 0;
                        return;
                    }

                    if (Game.isKeyPressed(1) || Game.isWidgetPressed(Widget.kindConfirm)) {
                        // The cleared record is written and the summaries are rebuilt, so the next
                        // paint shows the change.
                        Game.clearRecord(1);
                        Game.saveRecord(1);
                        loadSlots();
                    }
                }
        }
    }

    public final void paint(Graphics g) {
        // Shift binds tighter than &, so this tests bit menuId of the mask: menus 0, 3 and 4 (bits
        // 1, 8 and 16) draw the title art behind the menu.
        if (Game.state == 0
                || (Game.state == 1 && (1 << Game.menuId & (1 | 8 | 16)) != 0)) {
            final int menuWidth = Game.screenWidth - frames.getWidth(2);
            final int menuHeight = Game.screenHeight - frames.getHeight(2);
            final int x = Game.screenX + (menuWidth >> 1);
            final int y = Game.screenY + (menuHeight >> 1);

            frames.draw(g, 1, x + 28, y + 36);
            // Once frame 4 is 100 pixels past frame 2's right edge, it jumps back to one frame-4
            // width left of x.
            if ((scrollX += 20) > x + frames.getWidth(2) + 100) {
                scrollX = (short) (x - frames.getWidth(4));
            }
            frames.draw(g, 4, scrollX, y + 36);
            frames.draw(g, 2, x, y);
            frames.drawInRect(g, 3, Game.screenX, Game.screenY, Game.screenWidth, Game.screenHeight,
                    Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.HCENTER);
        }

        switch (Game.state) {
            case 0:
                if ((Util.frameCount % 10) < 7) {
                    frames.drawInRect(g, 0, Game.screenX, Game.screenY - 30, Game.screenWidth,
                            Game.screenHeight, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            case 1:
                Game.paintMenu(g);
                return;
            case 2:
                Game.fillScreen(g, 0xff000000);
                for (int i = 0; i < 3; i++) {
                    drawSlot(g, i, Game.getSetting(2) == i, listX, listY
                            + i * (itemHeight + 2), itemWidth, itemHeight);
                }
                break;
        }
    }

    private void drawSlot(Graphics g, int slot, boolean selected, int x,
            int y, int w, int h) {
        // Selected rows use corner 6 with edge 7, and others use corner 8 with edge 9; the
        // increment below relies on this pairing.
        int frame = selected ? 6 : 8;
        frames.drawInRect(g, frame, x, y, w, h, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
        frames.drawInRect(g, frame, x, y, w, h, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
        frames.drawInRect(g, frame, x, y, w, h, Sprite.TRANS_ROT180, Graphics.BOTTOM | Graphics.LEFT);
        frames.drawInRect(g, frame, x, y, w, h, Sprite.TRANS_MIRROR_ROT180,
                Graphics.BOTTOM | Graphics.RIGHT);

        final int bl = frames.getWidth(frame);
        final int bt = frames.getHeight(frame);
        frame++;
        final int cw = frames.getWidth(frame);
        final int ch = frames.getHeight(frame);

        // The edges fill the space between the corners. Top and bottom tile the edge image turned
        // 90 degrees, so its width cw becomes their thickness, while the sides use it upright.
        Util.tileImage(g, frames.images[frame], x + bl, y, w - (bl << 1), cw,
                Sprite.TRANS_MIRROR_ROT90);
        Util.tileImage(g, frames.images[frame], x + bl, y + h - cw, w - (bl << 1), cw,
                Sprite.TRANS_ROT90);
        Util.tileImage(g, frames.images[frame], x, y + bt, cw, h - (bt << 1),
                Sprite.TRANS_MIRROR);
        Util.tileImage(g, frames.images[frame], x + w - cw, y + bt, cw, h
                - (bt << 1), Sprite.TRANS_NONE);

        if (slots[slot] == null) {
            frames.drawInRect(g, 14, x, y, w, h, Sprite.TRANS_NONE,
                    Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // The labels stack down the row, each one lower than the last by frame 10's height plus 8
        // pixels.
        frames.drawInRect(g, 10, x + bl, y + ch, w, h,
                Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        Util.drawGlyphs(g, glyphs, '0', 2, slots[slot][0], x + bl
                + frames.getWidth(10) + (Game.screenWidth >> 1), y
                + ch, w, h, Graphics.TOP | Graphics.LEFT);
        frames.drawInRect(g, 11, Game.screenX + Game.screenWidth
                - (frames.getWidth(11) << 1), y + ch, w,
                h, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        frames.drawInRect(g, 12, x + bl, y + ch
                + frames.getHeight(10) + 8, w, h, Sprite.TRANS_NONE,
                Graphics.TOP | Graphics.LEFT);
        Util.drawGlyphs(g, glyphs, '0', 2, slots[slot][1], x + bl
                + frames.getWidth(10) + (Game.screenWidth >> 1), y
                + ch + frames.getHeight(10) + 8, w, h,
                Graphics.TOP | Graphics.LEFT);
        frames.drawInRect(g, 13, x + bl, y + ch
                + ((frames.getHeight(10) + 8) << 1), w, h,
                Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        Util.drawGlyphs(g, glyphs, '0', 2, slots[slot][2], x - (glyphs.getWidth(0) << 2)
                - frames.getWidth(11), y + ch
                + frames.getHeight(10) + 32, w, h,
                Graphics.RIGHT | Graphics.TOP);
    }
}
