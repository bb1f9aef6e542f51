/*
 * Groups the triggers of one cave pack, keyed by trigger id.
 */
package net.norvalix.bdtc.hints;

import java.util.HashMap;
import java.util.Map;

public final class TriggerSet {
	private String cavePackId;
	/**
	 * Keys are autoboxed Integer ids, and getTrigger boxes its int the same way so lookups match.
	 * A duplicate id replaces the earlier trigger.
	 */
	private Map triggers = new HashMap();

	public final String getCavePackId() {
		return cavePackId;
	}

	public final Trigger getTrigger(int id) {
		return (Trigger) triggers.get(id);
	}

	public final void setCavePackId(String cavePackId) {
		this.cavePackId = cavePackId;
	}

	public final void addTrigger(Trigger trigger) {
		triggers.put(trigger.getId(), trigger);
	}
}
