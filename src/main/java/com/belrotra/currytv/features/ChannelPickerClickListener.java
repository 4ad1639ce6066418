/*
 * Carries the state of one channel picker page into its list dialog, and sends every click back to
 * ProfileUi.onChannelPickerClick with that state plus the dialog and the clicked row index. The
 * fields use raw List, Set and Consumer types, so the handler's generic parameters receive them
 * unchecked. The chosen set is stored by reference, so toggles made by the handler are seen by the
 * next page built from it.
 */
package com.belrotra.currytv.features;

import android.content.DialogInterface;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Click listener that holds the values given to its constructor and, on click, passes them to
 * ProfileUi's chooseChannel handler along with the dialog and clicked index.
 */
public final class ChannelPickerClickListener implements DialogInterface.OnClickListener {
    public final ProfileUi profileUi;
    public final String title;
    public final List candidates;
    public final int first;
    public final int pages;
    public final String query;
    public final String confirm;
    public final String category;
    public final Set chosen;
    public final Consumer done;
    public final int min;
    public final int max;
    public final int page;

    /**
     * One listener is built for each dialog page, so first and pages describe that page's control
     * rows and its page count.
     */
    public ChannelPickerClickListener(ProfileUi profileUi, String title, String query,
                                      String confirm, String category, Set chosen, Consumer done, int min,
                                      int max, int page, List candidates, int first, int pages) {
        this.profileUi = profileUi;
        this.title = title;
        this.query = query;
        this.confirm = confirm;
        this.category = category;
        this.chosen = chosen;
        this.done = done;
        this.min = min;
        this.max = max;
        this.page = page;
        this.candidates = candidates;
        this.first = first;
        this.pages = pages;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Arguments go in the constructor's parameter order, title to pages; the declared field
        // order differs, so change both together with the handler.
        this.profileUi.onChannelPickerClick(this.title, this.query,
                this.confirm, this.category, this.chosen, this.done, this.min, this.max, this.page, this.candidates,
                this.first, this.pages, dialogInterface, which);
    }
}
