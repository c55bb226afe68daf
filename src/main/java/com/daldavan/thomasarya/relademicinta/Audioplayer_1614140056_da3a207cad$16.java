package com.daldavan.thomasarya.relademicinta;

final class Audioplayer_1614140056_da3a207cad$16 implements TrackLoader.LoadListener {
	final AudioItem item;
	final Audioplayer_1614140056_da3a207cad outer;
	Audioplayer_1614140056_da3a207cad$16(Audioplayer_1614140056_da3a207cad outer, AudioItem audioitem) {
		this.outer = outer;
		item = audioitem;
	}
	@Override
	public final void onLoaded( final TrackResult result )
	{
		// Hands the loaded result to the outer class together with the item this listener was
		// created for.
		Audioplayer_1614140056_da3a207cad.access$3300(outer, item, result);
	}
	@Override
	public final void onStatus( final String path, final int resCode )
	{
		// Only codes -3 and -1 record the path. Every other code is ignored.
		if ((resCode == -3) || (resCode == -1))
		{
			outer.failedTrackPath = path;
			return;
		}
	}
}
