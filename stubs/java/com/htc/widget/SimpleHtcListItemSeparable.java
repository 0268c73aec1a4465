// Stand-in for the phone toolkit's com.htc.widget.SimpleHtcListItemSeparable: the tag a list row
// carries to say which kind of row it is.
package com.htc.widget;

/**
 * Set as a row view's tag; rows built from the same layout for the same purpose share a name
 * ("Item", "AddItemEntry", ...).
 */
public class SimpleHtcListItemSeparable {

    private final String mName;

    public SimpleHtcListItemSeparable(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
