import javax.microedition.lcdui.Graphics;

/**
 * Screen 6: the level of the chosen slot, run by TileMap. The player walks it; the view follows
 * the player inside the map.
 */
public final class LevelScreen implements Screen {
    /** Pixels a frame, in fixed units. */
    private static final int speed = 4 << 6;

    /** The actors all share sprite layer 0, and so collide with each other. */
    private static final int layers[] = { 0 };

    final TileMap map = new TileMap();

    final Actor2 player;

    int viewX, viewY;

    public LevelScreen() {
        final short records[][] = map.loadLevel(Game.getSaveValue(0), 0, 100);
        map.sortObjects(records, 2);
        map.createRenderer();
        // Each record is {type, col, row, dir, extra}; its actor stands at its cell.
        for (int i = 0; i < records.length; i++) {
            map.sprites[records[i][0]].setPosition(records[i][1] * map.gridWidth,
                    records[i][2] * map.gridHeight);
        }
        // The player is the actor of the first record after sorting, so the sort order decides
        // which actor that is.
        player = map.sprites[records[0][0]];
    }

    public final void enterState() {
        scroll();
    }

    /**
     * Centres the view on the player, inside the map. The records are sorted by column, so those
     * with a cell up to the view's right edge are the ones that have come into view; their actors
     * join the sprite layer.
     */
    private void scroll() {
        // The view's left edge puts the player's centre mid-screen. A player at x 10, 16 wide, on
        // a 240-wide screen gives 10 + 8 - 120 = -102, clamped to 0.
        viewX = Util.clamp(player.x + (player.image.getWidth() >> 1) - (Game.screenWidth >> 1), 0,
                map.gridPixelWidth - Game.screenWidth);
        viewY = Util.clamp(player.y + (player.image.getHeight() >> 1) - (Game.screenHeight >> 1),
                0, map.gridPixelHeight - Game.screenHeight);
        final short found[][] = map.findObjectsInRect(0, 0, viewX + Game.screenWidth,
                map.gridPixelHeight);
        for (int i = 0; i < found.length; i++) {
            map.addSprite(layers[0], map.sprites[found[i][0]]);
        }
    }

    public final void update() {
        if (Game.isKeyPressed(0x20000) || Game.isWidgetPressed(Widget.kindDown)) {
            // The slot is saved before leaving, so a Back press keeps the player's progress.
            Game.saveRecord(1);
            // changeScreen replaces this screen; the return stops it from updating further.
            Game.changeScreen(2);
            return;
        }
        // UP/'2', DOWN/'8', LEFT/'4' and RIGHT/'6' set the player going that way until another
        // key. moveSpriteTo leaves that speed as it is, so a corner slide's sideways nudge and a
        // wall's stop last one frame, and the player keeps pushing on.
        if (Game.isKeyPressed(0x1004 | 0x2100 | 0x4010 | 0x8040)) {
            // LEFT wins over RIGHT and UP over DOWN. A press of vertical keys only sets speedX to
            // 0.
            player.speedX = Game.isKeyPressed(0x4010) ? -speed : Game.isKeyPressed(0x8040) ? speed : 0;
            player.speedY = Game.isKeyPressed(0x1004) ? -speed : Game.isKeyPressed(0x2100) ? speed : 0;
        }
        map.moveSpriteTo(player, layers, false, player.speedX, player.speedY, 0);
        scroll();
    }

    public final void paint(Graphics g) {
        // This shifts map pixel (viewX, viewY) to the screen's origin. The translate after the
        // paint undoes it exactly.
        g.translate(Game.screenX - viewX, Game.screenY - viewY);
        map.paint(g);
        g.translate(viewX - Game.screenX, viewY - Game.screenY);
    }
}
