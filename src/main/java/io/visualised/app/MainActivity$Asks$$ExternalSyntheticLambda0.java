package io.visualised.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Dialog button listener that settles a script dialog result through one of four handlers.
 */
public final /* synthetic */ class MainActivity$Asks$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ JsResult f$0;

    public /* synthetic */ MainActivity$Asks$$ExternalSyntheticLambda0(JsResult jsResult, int i) {
        this.$r8$classId = i;
        this.f$0 = jsResult;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // For ids 0 to 2 any result works; any other id casts to a prompt result, so it must be
        // one.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.Asks.$r8$lambda$U0Fuu_t_zg_kWfeufwY0AjMVuRw(this.f$0, dialogInterface, i);
                return;
            case 1:
                MainActivity.Asks.$r8$lambda$o8Xc7jaqadh7v1V3Ctxoh_qn1EM(this.f$0, dialogInterface, i);
                return;
            case 2:
                MainActivity.Asks.$r8$lambda$LemiSHJ1VBawLkMba7giH19gyeo(this.f$0, dialogInterface, i);
                return;
            default:
                MainActivity.Asks.$r8$lambda$BzqAVsLw9bRyIrWxvwVGTrWY9rs((JsPromptResult) this.f$0, dialogInterface, i);
                return;
        }
    }
}
