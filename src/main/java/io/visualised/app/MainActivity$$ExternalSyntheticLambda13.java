package io.visualised.app;

import android.view.View;

/**
 * Click listener that routes a view click to one of four activity handlers chosen by the id fixed
 * at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda13 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda13(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Values 0 to 2 are matched directly; every other value, not just 3, goes to the last
        // handler.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$b_pu1UETkZKHmsj6SSFfr0knDeg(this.f$0, view);
                return;
            case 1:
                MainActivity.$r8$lambda$ZZctziBSOW9DmSsueT2GBAH0xCA(this.f$0, view);
                return;
            case 2:
                MainActivity.$r8$lambda$56M2oNb7XJyBSQ8pa_4eT_NDy1U(this.f$0, view);
                return;
            default:
                MainActivity.$r8$lambda$M1jXCZgu4qXpS6IWwe7qT1F_OGw(this.f$0, view);
                return;
        }
    }
}
