package io.visualised.app;

public final /* synthetic */ class Device$$ExternalSyntheticLambda3
implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ Device$$ExternalSyntheticLambda3(Object object, Object object2, Object object3, int n) {
        this.$r8$classId = n;
        this.f$0 = object;
        this.f$1 = object2;
        this.f$2 = object3;
    }

    @Override
    public final void run() {
        // $r8$classId picks the call. 2 sends f$0, f$1 and f$2 (as Apps.Kept) to the second
        // MainActivity method. Any other value sends f$2 as a String to the first.
        switch (this.$r8$classId) {
            default: {
                String string = (String)this.f$2;
                MainActivity.$r8$lambda$bor0Ib6UaRV_Vp2exT_JDhxBu7c((MainActivity)this.f$0, (String)this.f$1, string);
                return;
            }
            case 2: 
        }
        Apps.Kept kept = (Apps.Kept)this.f$2;
        MainActivity.$r8$lambda$6bTu9abvjApnzkqk66oURXPcuQ8((MainActivity)this.f$0, (String)this.f$1, kept);
    }
}
