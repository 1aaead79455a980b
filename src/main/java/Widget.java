/*
 * Holds one on-screen control: a kind code, a box placed by setBounds, and an optional image and
 * text drawn in paint. setSize must come before setBounds, because alignment uses the stored width
 * and height. insertGap resizes widget arrays by opening or closing a run of slots.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Widget {

	public static byte kindIdle = 0;

	public static byte kindUp = 1;

	public static byte kindDown = 2;

	public static byte kindLeft = 3;

	public static byte kindRight = 5;

	public static byte kindConfirm = 7;

	public static byte kindCancel = 13;

	public static byte kindHelp = 14;

	public static byte kindExit = 15;

	/** This is Widget's actual kind. */
	public byte kind;

	/** This is Widget's actual x position. */
	public short x;

	/** This is Widget's actual y position. */
	public short y;

	/** This is Widget's actual width. */
	public short width;

	/** This is Widget's actual height. */
	public short height;

	/** Widget's text. */
	public String text;

	public int fontSize;

	public short textFlags;

	public byte textAlign;

	public int textColor;

	public int bgColor;

	public Image image;

	public byte imageMode;

	public byte imageAnchor;

	public boolean visible;

	/**
	 * A new widget starts visible at the origin with zero size, with white text on black in the
	 * small font and its image centred and untransformed.
	 */
	public Widget(int newKind, Image newImage) {
		this.kind = (byte) newKind;
		this.x = this.y = 0;
		this.width = this.height = 0;

		this.text = null;
		this.fontSize = Font.SIZE_SMALL;
		this.textFlags = 495;
		this.textAlign = Graphics.HCENTER | Graphics.VCENTER;
		this.textColor = 0xffffffff;
		this.bgColor = 0xff000000;

		this.image = newImage;
		this.imageMode = Sprite.TRANS_NONE;
		this.imageAnchor = Graphics.HCENTER | Graphics.VCENTER;

		this.visible = true;
	}

	public final void setSize(int newWidth, int newHeight) {
		width = (short) newWidth;
		height = (short) newHeight;
	}
	
	public final void setBounds(int newX, int newY, int areaWidth, int areaHeight,
					int newAlignment) {
		x = (short) Util.alignX(width, newX, areaWidth, newAlignment);
		y = (short) Util.alignY(height, newY, areaHeight, newAlignment);
	}

	public final void paint(Graphics g) {
		if (visible) {
			// The image is drawn first, so any text appears on top of it.
			if (image != null) {
				Util.drawImage(g, image, x, y, width, height, imageMode,
								imageAnchor);
			}

			if (text != null) {
				// The shared font size is switched only when it differs and is restored after
				// drawing, so other text keeps its size.
				final int oldFontSize = Util.font.getSize();
				if (fontSize != oldFontSize) {
					Util.setFontSize(fontSize);
				}
				Util.drawText(g, text, textColor, bgColor, x, y, width, height,
								textFlags, textAlign);
				if (fontSize != oldFontSize) {
					Util.setFontSize(oldFontSize);
				}
			}
		}
	}

    /** Returns a copy of the array with gap slots inserted (or removed, if negative) at index. */
    public static final Widget[] insertGap(
        final Widget array[], 
        final int index,
        final int gap) {

        final int oldLength = array.length;
        final Widget newArray[] = new Widget[oldLength + gap];
        // For example, length 5 with index 2 and gap 2 gives length 7: elements 2 to 4 move to 4
        // to 6 and slots 2 and 3 stay null. Gap -1 at index 1 gives length 4 and drops element 1.
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(
                            array, 
                            (gap > 0 ? index : index - gap), 
                            newArray, 
                            (gap > 0 ? index + gap : index),
                            (gap > 0 ? (oldLength - index) 
                                                    : ((oldLength + gap) - index)));
        return newArray;
    }
}
