package io.visualised.app;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * Dialog button listener whose two captured objects are typed only by the handler the id selects.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda21 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda21(Object obj, Object obj2, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // With id 0 the fields must hold an activity and a Uri; otherwise a prompt result and an
        // edit text, or the casts throw.
        switch (this.$r8$classId) {
            case 0:
                MainActivity.$r8$lambda$Ot9R7r_e9uCSSEMxyW_TINOjI4Q((MainActivity) this.f$0, (Uri) this.f$1, dialogInterface, i);
                return;
            default:
                MainActivity.Asks.$r8$lambda$f9CpdcIoYJYlnvwdfbP_qK2LM_s((JsPromptResult) this.f$0, (EditText) this.f$1, dialogInterface, i);
                return;
        }
    }
}
