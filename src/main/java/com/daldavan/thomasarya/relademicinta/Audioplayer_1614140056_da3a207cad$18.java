package com.daldavan.thomasarya.relademicinta;

final class Audioplayer_1614140056_da3a207cad$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1614140056_da3a207cad outer;

	Audioplayer_1614140056_da3a207cad$18(Audioplayer_1614140056_da3a207cad outer, AudioItem audioitem) {
		this.outer = outer;
		item = audioitem;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1614140056_da3a207cad.access$5300(outer);
		Audioplayer_1614140056_da3a207cad.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audioplayer_1614140056_da3a207cad.access$5100(outer);
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
