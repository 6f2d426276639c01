package io.visualised.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Cancel listener that settles a script dialog result when the dialog is dismissed without a
 * button.
 */
public final /* synthetic */ class MainActivity$Asks$$ExternalSyntheticLambda2 implements DialogInterface.OnCancelListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JsResult f$0;

    public /* synthetic */ MainActivity$Asks$$ExternalSyntheticLambda2(JsResult jsResult, int i) {
        this.$r8$classId = i;
        this.f$0 = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // Ids 0 and 1 take any result; other ids cast to a prompt result.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.Asks.$r8$lambda$UqhXqboP_cMNoCgRc_OTn3Beqdw(this.f$0, dialogInterface);
                return;
            case 1:
                MainActivity.Asks.$r8$lambda$eDg6IfZyx8FdxUdrzuIqy4etwO4(this.f$0, dialogInterface);
                return;
            default:
                MainActivity.Asks.$r8$lambda$8X_QK3X97pLAywKGK9wSlUR8yAo((JsPromptResult) this.f$0, dialogInterface);
                return;
        }
    }
}
