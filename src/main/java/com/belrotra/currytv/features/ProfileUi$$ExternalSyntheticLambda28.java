package com.belrotra.currytv.features;

import android.content.DialogInterface;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Click listener that holds the values given to its constructor and, on click, passes them to
 * ProfileUi's chooseChannel handler along with the dialog and clicked index.
 */
public final class ProfileUi$$ExternalSyntheticLambda28 implements DialogInterface.OnClickListener {
    public final ProfileUi f$0;
    public final String f$1;
    public final List f$10;
    public final int f$11;
    public final int f$12;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final Set f$5;
    public final Consumer f$6;
    public final int f$7;
    public final int f$8;
    public final int f$9;

    public ProfileUi$$ExternalSyntheticLambda28(ProfileUi profileUi, String str, String str2,
                                                String str3, String str4, Set set, Consumer consumer, int i,
                                                int i2, int i3, List list, int i4, int i5) {
        this.f$0 = profileUi;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = set;
        this.f$6 = consumer;
        this.f$7 = i;
        this.f$8 = i2;
        this.f$9 = i3;
        this.f$10 = list;
        this.f$11 = i4;
        this.f$12 = i5;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Arguments go in field-number order f$1 to f$12, which is also the constructor's
        // parameter order; the declared field order differs, so change both together with the
        // handler.
        this.f$0._lambda$chooseChannel$38$com_belrotra_currytv_features_ProfileUi(this.f$1, this.f$2,
                this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10,
                this.f$11, this.f$12, dialogInterface, i);
    }
}
