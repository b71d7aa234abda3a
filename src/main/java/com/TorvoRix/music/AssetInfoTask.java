package com.TorvoRix.music;

import android.content.res.AssetFileDescriptor;

public class AssetInfoTask extends LoadTask<AssetFileDescriptor> {
	public AssetInfoTask(Listener listener) { super(listener); }
	@Override protected Object doInBackground(AssetFileDescriptor... files) { throw new UnsupportedOperationException(); }
}
