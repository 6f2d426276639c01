package io.visualised.app;

import android.content.DialogInterface;

/**
 * Dialog button listener that hands the activity, the captured entry and the pressed button to one
 * of two handlers.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda19 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Apps.Kept f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda19(MainActivity mainActivity, Apps.Kept kept, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = kept;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only 0 selects the first handler; any other id selects the second.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$J_NiJsd_os5JcSpOe_iow7Ymt9A(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$BT4kMgwYdU5rVm_ACVRMvmM5scg(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
