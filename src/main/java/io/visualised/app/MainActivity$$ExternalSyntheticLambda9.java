package io.visualised.app;

import android.content.DialogInterface;

import java.io.Serializable;

/**
 * Dialog button listener holding two captured values whose real types depend on the id.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda9 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Serializable f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda9(MainActivity mainActivity, Serializable serializable, Object obj, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = serializable;
        this.f$2 = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Id 0 needs two strings; any other id needs a string array and an entry, else the casts
        // fail.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$DWsv9sNeEmRU07FlHfpcwUoahEw(this.f$0, (String) this.f$1, (String) this.f$2, dialogInterface, i);
                return;
            default:
                MainActivity.$r8$lambda$1nEWpiqoJ__PHyzU3VWGBua_3RI(this.f$0, (String[]) this.f$1, (Apps.Kept) this.f$2, dialogInterface, i);
                return;
        }
    }
}
