/*
 * Base for LoaderManager callbacks that build their loader through getMonitor and route each
 * finished Container. Null data goes to onNotFoundOrDeleted, and anything else goes to onLoad with
 * its origin. A loader reset is forwarded to onReset, and both hooks do nothing unless overridden.
 * Persistence comes from the context when it implements PersistenceProvider, or from
 * setPersistenceProvider.
 */
package de.eq3.ble.key.android.data.monitor;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import de.eq3.ble.key.android.data.cache.Persistence;
import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.model.Origin;

abstract class MonitorCallbacks<DynData> implements LoaderManager.LoaderCallbacks<Container<DynData>>, PersistenceProvider {

	protected Context ctx;
	private PersistenceProvider persistenceProvider;

	public MonitorCallbacks(Context ctx) {
		this.ctx = ctx;
		if (ctx instanceof PersistenceProvider) {
			this.persistenceProvider = (PersistenceProvider) ctx;
		}
	}

	@Override
	public Persistence getPersistence() {
		// Throws NullPointerException if neither the context nor setPersistenceProvider supplied a
		// provider.
		return this.persistenceProvider.getPersistence();
	}

	protected abstract Loader<Container<DynData>> getMonitor();

	@Override
	public Loader<Container<DynData>> onCreateLoader(int i, Bundle bundle) {
		return getMonitor();
	}

	@Override
	public void onLoadFinished(Loader<Container<DynData>> containerLoader, Container<DynData> container) {
		if (container.getData() == null) {
			onNotFoundOrDeleted(container.getOrigin());
		} else {
			onLoad(container.getData(), container.getOrigin());
		}
	}

	public void onNotFoundOrDeleted(Origin origin) 	{
	}

	public void onReset() {
	}

	@Override
	public void onLoaderReset(Loader<Container<DynData>> containerLoader) {
		onReset();
	}

	public abstract void onLoad(DynData data, Origin origin);

	public void setPersistenceProvider(PersistenceProvider persistenceProvider) {
		this.persistenceProvider = persistenceProvider;
	}
}
