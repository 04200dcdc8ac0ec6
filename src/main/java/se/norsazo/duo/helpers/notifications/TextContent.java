/*
 * Holds either a literal string or a string resource id for notification text; the string
 * constructor stores -1 as the id, and readers check the string first.
 */
package se.norsazo.duo.helpers.notifications;

import androidx.annotation.StringRes;

class TextContent {
    @StringRes
    private final int id;
    private final String text;

    TextContent(String text) {
        this.id = -1;
        this.text = text;
    }

    TextContent(@StringRes int id) {
        this.text = null;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
