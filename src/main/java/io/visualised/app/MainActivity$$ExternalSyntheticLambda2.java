package io.visualised.app;

/**
 * Runnable that passes a captured exception to one of two activity handlers, chosen by id.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Exception f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda2(MainActivity mainActivity, Exception exc, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 0 runs the first handler; any other id runs the second.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$wYL_NoQw7Xit7cLGEwV0Ef549VA(this.f$0, this.f$1);
                return;
            default:
                MainActivity.$r8$lambda$OuDY5o_0TcN0rF2FnhSN7Jg1Jmc(this.f$0, this.f$1);
                return;
        }
    }
}
