package com.daldavan.thomasarya.relademicinta;

final class Audioplayer_1614140056_da3a207cad$17
	implements TrackInfoListener
{
	final AudioItem item;
	final Audioplayer_1614140056_da3a207cad outer;

	Audioplayer_1614140056_da3a207cad$17( final Audioplayer_1614140056_da3a207cad outer, final AudioItem audioitem)
	{
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		outer.removeDialog(3);
		Audioplayer_1614140056_da3a207cad.access$5300(outer);
		outer.infoTitle = item.title;
		// A null info gives empty strings rather than nulls. The comment field is always cleared.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}//end if
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}//end if
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1614140056_da3a207cad.access$5100(outer);
		outer.infoLoaded = true;
		Audioplayer_1614140056_da3a207cad.access$5500(outer);
		outer.showDialog(2);
	}
}
