package com.belrotra.currytv;

import com.belrotra.currytv.vod.VodItem;

/**
 * Runnable that holds the arguments captured for MainActivity's openVodDetail lambda, so the call
 * can run later with the same values.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda36 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ VodItem f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ long f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda36(MainActivity mainActivity, long firstValue, String firstText, String secondText, long secondValue, VodItem item, String thirdText, long thirdValue) {
        this.f$0 = mainActivity;
        this.f$1 = firstValue;
        this.f$2 = firstText;
        this.f$3 = secondText;
        this.f$4 = secondValue;
        this.f$5 = item;
        this.f$6 = thirdText;
        this.f$7 = thirdValue;
    }

    @Override
    public final void run() {
        // Arguments are forwarded in exactly the constructor order. Swapping the two long or three
        // String slots would still compile.
        this.f$0._lambda$openVodDetail$13$com_belrotra_currytv_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
