package net.sourceforge.zbar;

/** Stand-in for the ZBar barcode library: one decoded code and its text. */
public class Symbol {
    private final String data;

    /**
     * Only the text is kept, unlike ZBar's Symbol, which also reports its type.
     */
    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
