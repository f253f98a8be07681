package com.cyteNia;

import android.widget.Toast;

final class Audio602319$19 implements Runnable {
    final /*synthetic*/ Audio602319 this$0;

    Audio602319$19(final Audio602319 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
