/*
 * Shows a run of full-screen logo pages, each on its own tint, and moves to the next after 20
 * updates or a key press. The pages, their tint bytes and two text fragments all come from
 * /logo.pak, which stays open until the last page. On that page, the device model in the
 * MIDlet-Description property is mapped to a version string and placed between the two fragments
 * to form Game.infoText. The pak is then released and screen 2 takes over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen implements Screen {
    private int pageCount;

    private byte colors[];

    private Image logo;

    private int tint;

    private int timer;

    /** Maps a device model name to the version string shown for it. */
    private String deviceModels[][] = { { "N7210", "1.1.0" },
            { "N7610", "1.2.0" }, { "QD", "1.3.0" }, { "N6101", "1.36.0" },
            { "N6230i", "1.37.0" }, { "N7370", "1.38.0" },
            { "N5500", "1.40.0" }, { "E62", "1.50.0" }, { "N73", "1.41.0" },
            { "N7260", "1.4.0" }, { "A760", "1.5.0" }, { "V600", "1.6.0" },
            { "V878", "1.7.0" }, { "E680", "1.8.0" }, { "C650", "1.9.0" },
            { "E398", "1.10.0" }, { "A668", "1.11.0" }, { "L7", "1.34.0" },
            { "E6", "1.42.0" }, { "K1", "1.43.0" }, { "E2", "1.39.0" },
            { "L6", "1.31.0" }, { "K700C", "1.12.0" }, { "K506", "1.13.0" },
            { "S700", "1.14.0" }, { "T628", "1.15.0" }, { "W958C", "1.44.0" },
            { "P908", "1.16.0" }, { "K300", "1.32.0" }, { "S208", "1.17.0" },
            { "E108", "1.18.0" }, { "D608", "1.45.0" }, { "E258", "1.46.0" },
            { "P318", "1.51.0" }, { "D508", "1.19.0" }, { "X108", "1.35.0" },
            { "S57", "1.20.0" }, { "N800", "1.21.0" }, { "N810", "1.22.0" },
            { "NK", "1.47.0" }, { "N820", "1.23.0" }, { "N100", "1.24.0" },
            { "MX6", "1.25.0" }, { "X800", "1.26.0" }, { "A500", "1.27.0" },
            { "GX10N", "1.28.0" }, { "E767", "1.29.0" }, { "585", "1.30.0" },
            { "EL71", "1.48.0" }, { "V800", "1.49.0" }, };

    public SplashScreen() {
        Game.frameDelay = 100;
        Util.cachePak("/logo.pak", 0, 0, 0);
        Util.openPak("/logo.pak");
        // The pak's last three entries are not pages: entry pageCount holds the text before the
        // version, pageCount + 1 the text after it, and pageCount + 2 the tint bytes.
        pageCount = Util.pakEntries.length - 3;
        colors = Util.loadBytes(pageCount + 2);
    }

    public final void enterState() {
        logo = Util.loadImage(Game.state);

        // Tints take three bytes per page, so page 1 reads bytes 3, 4 and 5, with full alpha
        // forced on. If the table is too short for this page, the previous tint is kept.
        final int index = Game.state * 3;
        if (colors.length > index) {
            this.tint = (0xff << 24) | ((colors[index] & 0xff) << 16)
                    | ((colors[index + 1] & 0xff) << 8) | (colors[index + 2] & 0xff);
        }

        timer = 0;
    }

    public final void update() {
        if (timer >= 20 || Game.isKeyPressed(-1)) {
            if (Game.state < pageCount - 1) {
                Game.setState(Game.state + 1);
            } else {

                String hwstring = Util.midlet.getAppProperty("MIDlet-Description");
                String[] parts;
                // The model is the last space-separated word of the description's second
                // comma-separated part, so "X, Game E62" yields "E62" and then "1.50.0". A model
                // not in the table is used as it stands, and with no comma the whole description
                // is used.
                if ((parts = Util.split(hwstring, ',')).length >= 2) {

                    String[] words = Util.split(parts[1], ' ');
                    hwstring = words[words.length - 1].trim();
                    for (int i = 0; i < deviceModels.length; i++) {
                        if (deviceModels[i][0].equals(hwstring)) {
                            hwstring = deviceModels[i][1];
                            break;
                        }
                    }
                }

                Game.infoText = (new StringBuffer())
                        .append(Util.bytesToString(Util.loadBytes(pageCount)))
                        .append(hwstring)
                        .append(Util.bytesToString(Util.loadBytes(pageCount + 1))).toString();

                Util.closePak();
                Util.releasePak("/logo.pak");
                Game.changeScreen(2);
            }
        }
        timer++;
    }

    public final void paint(Graphics g) {
        if (logo != null) {
            Game.fillScreen(g, tint);
            Util.drawImage(g, logo, Game.screenX, Game.screenY, Game.screenWidth, Game.screenHeight,
                    Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
