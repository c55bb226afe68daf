package com.daldavan.thomasarya.relademicinta;

import android.widget.Toast;

final class Audioplayer_1614140056_da3a207cad$19 implements Runnable {
	final Audioplayer_1614140056_da3a207cad outer;
	Audioplayer_1614140056_da3a207cad$19(Audioplayer_1614140056_da3a207cad outer) {
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first, so only the message remains.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
