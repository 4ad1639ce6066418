package com.belrotra.currytv;

import com.belrotra.currytv.vod.VodItem;
import com.belrotra.currytv.vod.VodPlayback;

/**
 * Runnable that holds the arguments captured for MainActivity's playVod lambda and replays them
 * later, for example after being posted to another thread.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda284 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ VodItem f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ VodPlayback f$5;
    public final /* synthetic */ long f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda284(MainActivity mainActivity, int sequence, VodItem item, String value, long position, VodPlayback playback, long timestamp) {
        this.f$0 = mainActivity;
        this.f$1 = sequence;
        this.f$2 = item;
        this.f$3 = value;
        this.f$4 = position;
        this.f$5 = playback;
        this.f$6 = timestamp;
    }

    @Override
    public final void run() {
        // Arguments go out in constructor order. f$0 is the receiver, not an argument.
        this.f$0._lambda$playVod$25$com_belrotra_currytv_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
