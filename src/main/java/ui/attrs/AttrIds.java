/*
 * Holds shared integer constants: index fields counting 0 to 5, state fields 0 to 1 and flag
 * fields 0 to 3, plus int arrays named for widget kinds.
 */
package ui.attrs;

public abstract class AttrIds {
    /**
     * Every field is public, static and not final, so any code can reassign them, and readers see
     * whatever value was last stored.
     */
    public static int baseIndex = 0;
    public static int indexOne = 1;
    public static int indexTwo = 2;
    public static int indexThree = 3;
    public static int indexFour = 4;
    public static int indexFive = 5;

    public static int stateIndex = 0;
    public static int stateOne = 1;

    public static int flagIndex = 0;
    public static int flagOne = 1;
    public static int flagTwo = 2;
    public static int flagThree = 3;

    /**
     * baseIndex through indexFive cover positions 0 to 5 of this six-entry array and of cardAttrs,
     * which holds the same values in the same order.
     */
    public static int[] frameAttrs = new int[]{
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533
    };

    public static int[] dividerAttrs = new int[]{
        16842960,
        16843161
    };

    public static int[] colorAttrs = new int[]{
        16843161,
        16843849,
        16843850,
        16843851
    };

    /**
     * The first value here is also the first value in buttonAttrs.
     */
    public static int[] pickerAttrs = new int[]{
        16843173,
        16843551,
        2130968618
    };

    public static int[] switchAttrs = new int[]{
        2130968878,
        2130968879,
        2130968880,
        2130968881,
        2130968882,
        2130968883,
        2130968884
    };

    public static int[] textAttrs = new int[]{
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130968876,
        2130968885,
        2130968886,
        2130968887,
        2130969237
    };

    public static int[] spinnerAttrs = new int[]{
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };

    public static int[] buttonAttrs = new int[]{
        16843173,
        16844052
    };

    public static int[] cardAttrs = new int[]{
        16843036,
        16843156,
        16843157,
        16843158,
        16843532,
        16843533
    };

    /**
     * This single value also appears in dividerAttrs and colorAttrs.
     */
    public static int[] sliderAttrs = new int[]{
        16843161
    };
}
