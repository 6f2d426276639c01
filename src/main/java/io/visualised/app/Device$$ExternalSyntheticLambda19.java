package io.visualised.app;

public final /* synthetic */ class Device$$ExternalSyntheticLambda19
implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ Device$$ExternalSyntheticLambda19(MainActivity mainActivity, String string, String string2, String string3, int n) {
        this.$r8$classId = n;
        this.f$0 = mainActivity;
        this.f$1 = string;
        this.f$2 = string2;
        this.f$3 = string3;
    }

    @Override
    public final void run() {
        // The same call for every $r8$classId. The activity and the three strings go on in the
        // order they were given.
        MainActivity.$r8$lambda$w_EttUjqEFuGKxfG0lugFLBR9t4(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
