package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.HttpRequestAction;
import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The ui_predefined action: one of the card dialogs, known by its name (e.g. add_credit_card),
 * shown with its params as values, and the actions its answers lead to. Running it hands the
 * dialog over and waits for the user, so the card processor pauses its timeout meanwhile.
 */
public final class PredefinedAction implements Action {
	private String name;
	/**
	 * Kept as given: the parser fills it after this action is made.
	 */
	private List actions;
	private HashMap params = new HashMap();

	public PredefinedAction(String name, List actions) {
		this.name = name;
		this.actions = actions;
	}

	public PredefinedAction(Context context, ServiceConfig config, Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"), new ArrayList());
		params = (HashMap) bundle.getSerializable("com.obbelia.android.bundle.PARAMS");
		int count = bundle.getInt("com.obbelia.android.bundle.ACTION_COUNT");
		for (int i = 0; i < count; i++) {
			actions.add(ActionFactory.fromBundle(context, config,
					bundle.getBundle("com.obbelia.android.bundle.ACTION" + i)));
		}
	}

	/**
	 * Hands the dialog over (callback waits for the user) and sends the answer to the step its view
	 * names (CcbActionDialogBuilder.answerStep) with the dialog's values. A reply with a next action
	 * or a final status ends the dialog, and the next action joins the card processor's queue; any
	 * other reply refused the answer, and the dialog shows again. Without an answer (cancelled) it
	 * ends at once.
	 */
	@Override
	public void execute(ServiceConfig config, Message message, ListCallback callback) throws PaymentException {
		HashMap values = new HashMap();
		Iterator iter = params.values().iterator();
		while (iter.hasNext()) {
			ActionParam param = (ActionParam) iter.next();
			values.put(param.getName(), param.getValue());
		}
		HashMap steps = new HashMap();
		HashMap requests = new HashMap();
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof HttpRequestAction) {
				HttpRequestAction request = (HttpRequestAction) actions.get(i);
				requests.put(request.getName(), request);
				steps.put(request.getName(), request.toFieldsAction());
			}
		}
		CcbActionDialogBuilder dialog = new CcbActionDialogBuilder(config, name, values, steps);
		while (true) {
			callback.onPaymentError(dialog);
			HttpRequestAction step = dialog.pending == null ? null : (HttpRequestAction) requests.get(dialog.answerStep());
			if (step == null) {
				return;
			}
			// The step keeps what it sent last; the dialog's values replace it.
			for (Object key : dialog.getParams().keySet()) {
				if (step.getParam((String) key) != null) {
					step.getParam((String) key).setValue((String) dialog.getParams().get(key));
				}
			}
			step.execute(config, message, callback);
			if (step.getTitle() != null || step.getMessage() != null) {
				callback.onPaymentStatus(step, null, 0);
			}
			if (step.getResult() != null || message.getBillingStatus() != 0) {
				dialog.onSuccess(null);
				if (step.getResult() != null) {
					((ObbeliaService) callback).handleAction(step.getResult());
				}
				return;
			}
			dialog.onFailure(step.getMessage());
		}
	}

	@Override
	public void addParam(ActionParam param) {
		params.put(param.getName(), param);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_predefined");
		bundle.putSerializable("com.obbelia.android.bundle.PARAMS", params);
		bundle.putInt("com.obbelia.android.bundle.ACTION_COUNT", actions.size());
		for (int i = 0; i < actions.size(); i++) {
			bundle.putBundle("com.obbelia.android.bundle.ACTION" + i, ((Action) actions.get(i)).toBundle());
		}
		return bundle;
	}
}
