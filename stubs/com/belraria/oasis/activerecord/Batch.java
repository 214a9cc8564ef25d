// Stands in for the device framework's Batch: changes held until execute().
package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

public class Batch {
	private final List<Runnable> changes = new ArrayList<Runnable>();

	public void execute() throws ActiveRecordException {
		for (Runnable change : changes) {
			change.run();
		}
		changes.clear();
	}

	// without a batch, a change is made at once
	public static void run(Batch batch, Runnable change) {
		if (batch == null) {
			change.run();
		} else {
			batch.changes.add(change);
		}
	}
}
