package io.visualised.app;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public final /* synthetic */ class Device$$ExternalSyntheticLambda28
implements MainActivity.Answer {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ Device$$ExternalSyntheticLambda28(Object object, Object object2, int n) {
        this.$r8$classId = n;
        this.f$0 = object;
        this.f$1 = object2;
    }

    @Override
    public final void got(boolean bl) {
        // 1 passes f$0 as a geolocation callback and f$1 as a String, with the answer. Any other
        // value passes f$0 as MainActivity.Asks and f$1 as file chooser params.
        switch (this.$r8$classId) {
            default: {
                MainActivity.Asks.$r8$lambda$SkbedGD8fUGZD69Ek0rPX12O7TA((MainActivity.Asks)this.f$0, (WebChromeClient.FileChooserParams)this.f$1, bl);
                return;
            }
            case 1: 
        }
        MainActivity.Asks.$r8$lambda$X6juXpJC_6GkHGQL2cHpzMGTAig((GeolocationPermissions.Callback)this.f$0, (String)this.f$1, bl);
    }
}
