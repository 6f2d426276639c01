package io.visualised.app;

import android.content.DialogInterface;

/**
 * Dialog button listener passing the activity and a captured string to one of three handlers.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda6 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda6(MainActivity mainActivity, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Ids 0 and 1 are matched; every other id goes to the third handler.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$bRsQv40fwUvWMNMAGWrLADza6lE(this.f$0, this.f$1, dialogInterface, i);
                return;
            case 1:
                MainActivity.$r8$lambda$kodlEgZiL5w6AbBYF4zfSseG0vY(this.f$0, this.f$1, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$rDZFQFk3Qb6oTCzJ21Vhgul_kZs(this.f$0, this.f$1, dialogInterface, i);
                return;
        }
    }
}
