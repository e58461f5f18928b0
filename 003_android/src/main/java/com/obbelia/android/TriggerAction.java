/*
 * Holds a trigger's type and pattern together with an ordered list of reaction actions. toBundle
 * flattens the reactions into a count plus indexed TRIGGER_REACTION bundles, and the Bundle
 * constructor rebuilds each one through MoAction.fromBundle, so any reaction type that factory
 * knows can be nested. The trigger itself cannot be executed; its data is read through the
 * getters.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.util.ArrayList;

public final class TriggerAction implements Action {
	private String type;
	private String pattern;
	private ArrayList reactions;

	public TriggerAction(Context context, ServiceConfig config,
			Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.TRIGGER_TYPE"),
				bundle.getString("com.obbelia.android.bundle.TRIGGER_PATTERN"));
		int count = bundle
				.getInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT");
		for (int i = 0; i < count; i++) {
			Bundle reactionBundle = bundle
					.getBundle("com.obbelia.android.bundle.TRIGGER_REACTION"
							+ i);
			// Missing indexed bundles are skipped, so the rebuilt list can be shorter than the
			// stored count.
			if (reactionBundle != null) {
				this.reactions.add(MoAction.fromBundle(context, config,
						reactionBundle));
			}
		}
	}

	public TriggerAction(String type, String pattern) {
		this.reactions = new ArrayList();
		this.type = type;
		this.pattern = pattern;
	}

	@Override
	public void execute(ServiceConfig config,
			Message message, ListCallback callback) {
		throw new RuntimeException();
	}

	@Override
	public void addParam(ActionParam param) {
		// Only "type" and "pattern", matched without case, overwrite the fields; any other
		// parameter is dropped.
		if (param.getName().equalsIgnoreCase("type")) {
			this.type = param.getValue();
		} else if (param.getName().equalsIgnoreCase("pattern")) {
			this.pattern = param.getValue();
		}
	}

	@Override
	public String getName() {
		return this.type;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.TYPE", "trigger");
		bundle.putString("com.obbelia.android.bundle.TRIGGER_TYPE", this.type);
		bundle.putString("com.obbelia.android.bundle.TRIGGER_PATTERN",
				this.pattern);
		// Reactions are written under keys suffixed 0 to count-1 in list order, so the first one
		// goes under TRIGGER_REACTION0.
		int count = this.reactions.size();
		bundle.putInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT",
				count);
		for (int i = 0; i < count; i++) {
			bundle.putBundle("com.obbelia.android.bundle.TRIGGER_REACTION" + i,
					((Action) this.reactions.get(i)).toBundle());
		}
		return bundle;
	}

	public Action getReaction(int idx) {
		return (Action) this.reactions.get(idx);
	}

	public int reactionCount() {
		return this.reactions.size();
	}

	public String getType() {
		return this.type;
	}

	public String getPattern() {
		return this.pattern;
	}

	public void addReaction(Action action) {
		String str = "Added reaction: " + action.getName() + ".";
		this.reactions.add(action);
	}
}
