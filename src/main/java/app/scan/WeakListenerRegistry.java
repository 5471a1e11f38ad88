package app.scan;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Rejestr Listenerów bazujący na słabych referencjach.
 *
 * <p>Listener jest garbage'owalny wraz z obiektem na który wskazuje. Komórka z referencją
 * jest wyczyszczona w momencie dostępu.</p>
 */
public final class WeakListenerRegistry implements WifiProfile.StateListener
{
	/**
	 * This is null while empty. It is created on the first attach and dropped once no live
	 * reference is left.
	 */
	private List<WeakReference<WifiProfile.ToggleCallback>> listeners;

	@Override
	public final synchronized boolean attach(WifiProfile.ToggleCallback listener)
	{
		final int INITIAL_CAPACITY = 3;
		boolean replaced = false;
		boolean added;
		WeakReference<WifiProfile.ToggleCallback> callback;
		//	Oczyszczanie referencji oznaczonych jako wyczyszczone
		if (this.listeners == null)
		{
			this.listeners = new ArrayList<>(INITIAL_CAPACITY);
		}
		// One pass both finds an existing registration by identity and removes cleared references.
		// After a removal i is not advanced, because the next element shifts into slot i.
		int i = 0;
		while (i < this.listeners.size())
		{
			callback = this.listeners.get(i);
			WifiProfile.ToggleCallback target = callback.get();
			if (target == listener)
			{
				replaced = true;
				i++;
				continue;
			}
			if (target == null)
			{
				this.listeners.remove(callback);
				continue;
			}
			i++;
		}
		added = false;
		// A listener already registered is not added twice, and attach then returns false.
		if (!replaced)
		{
			//	Dodawanie referencji do listy referencji
			added = this.listeners.add(new WeakReference<>(listener));
		}
		if (this.listeners.size() == 0)
		{
			this.listeners = null;
			added = false;
		}
		return added;
	}

	@Override
	public final synchronized void onToggled(boolean result)
	{
		if (this.listeners == null)
		{
			return;
		}
		WeakReference<WifiProfile.ToggleCallback> callback;
		int i = 0;
		while (i < this.listeners.size())
		{
			callback = this.listeners.get(i);
			WifiProfile.ToggleCallback target = callback.get();
			// Cleared references are removed during notification. Callbacks run while this
			// registry's lock is held.
			if (target == null)
			{
				this.listeners.remove(callback);
				continue;
			}
			//	Uruchamianie zwrotnego wywołania/obsługi zdarzenia
			target.onResult(result);
			i++;
		}
		if (this.listeners.size() == 0)
		{
			this.listeners = null;
		}
	}
}
