package io.visualised.app;

/**
 * Routes a yes-or-no answer to one of five handlers, each given the activity and the string
 * captured at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements MainActivity.Answer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override // io.visualised.app.MainActivity.Answer
    public final void got(boolean granted) {
        // Values 0 to 3 pick their own handler; any other value falls to the last one, so an
        // unknown id never throws.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$KA_gRC8O4M238_WZMbpw3CLfEWI(this.f$0, this.f$1, granted);
                return;
            case 1:
                MainActivity.$r8$lambda$ivhpySIhVlmTlBRL0_ifA3BuiBk(this.f$0, this.f$1, granted);
                return;
            case 2:
                MainActivity.$r8$lambda$8WLddrpf5b3unoJUXTxqHJI3FPA(this.f$0, this.f$1, granted);
                return;
            case 3:
                MainActivity.$r8$lambda$waxOzzQM5oduxeVL_evXuSysEBM(this.f$0, this.f$1, granted);
                return;
            default:
                MainActivity.$r8$lambda$_r8Pdp3QlO6dPGlPWW80gOhj8Ts(this.f$0, this.f$1, granted);
                return;
        }
    }
}
