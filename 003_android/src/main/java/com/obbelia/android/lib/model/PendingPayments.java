/*
 * Mirrors payments awaiting confirmation from the database into a private SharedPreferences file,
 * so incoming codes and patterns can be matched against them. savePayments rewrites the whole file
 * as a "count" entry plus parallel indexed keys (id0, confirm0, error0, optin0 and so on). Every
 * reader uses the same index i to tie a stored string back to the row id under "id"+i. findPayment
 * resolves a code to a Message, and the mark methods save a new billing status and broadcast it.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.EditorCompat;

import java.util.List;

public final class PendingPayments {

	private Context context;

	public PendingPayments(Context context) {
		this.context = context;
	}

	public int getPendingCount() 
	{
		SharedPreferences settings = context
				.getSharedPreferences(
						"com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
		// Stays 0 until savePayments has run, so until then every reader returns an empty array.
		return settings.getInt("count", 0);
	}

	public String[] getConfirmIds()
	{
		return readStrings("confirm");
	}

	public String[] getErrorIds()
	{
		return readStrings("error");
	}

	public String[] getConfirmPatterns()
	{
		return readStrings("confirm_pattern");
	}

	public String[] getFailedPatterns()
	{
		return readStrings("failed_pattern");
	}

	/**
	 * Load all operator ids of subscription payements which are waiting for opt-in execution
	 * @return Array of operator ids 
	 */
	public String[] getOptinIds() 
	{
		return readStrings("optin");
	}

	/**
	 * Set one message text on the pending opt-in payment and save it
	 */
	public void addOptin(String operatorId, String text) {
		Message msg = findPayment(operatorId, "optin");
		// Like the mark methods, an empty id or one not among the stored opt-in ids changes nothing.
		if (msg == null) {
			return;
		}
		msg.handleMoMessage(text);
		msg.save(DatabaseManager.getInstance(context.getApplicationContext()).openDatabase());
		DatabaseManager.getInstance(context).closeDatabase();
	}

	/**
	 * Mark payment as confirmed
	 */
	public void markConfirmed(String paymentId) {
		Message msg = findPayment(paymentId, "confirm");
		// Sets status 2 for a code found among the confirm entries; an empty or unknown code
		// leaves everything unchanged.
		updateStatus(msg, 2);
	}

	/**
	 * Mark payment as unconfirmed
	 */
	public void markError(String code) {
		Message msg = findPayment(code, "error");
		// Searches the stored error codes and sets status 3.
		updateStatus(msg, 3);
	}

	/**
	 * Load all the pending payments
	 * @return Payments array
	 */
	public Message[] loadPayments()
	{
		SharedPreferences settings = context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
		// An id missing from the file defaults to -1 and is looked up as such; each slot keeps
		// whatever findById returns. The database is opened only when count is above 0.
		Message[] payments = new Message[settings.getInt("count", 0)];
		if(payments.length > 0)
		{
			SQLiteDatabase db = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
			for (int i = 0; i < payments.length; i++) {
				long id = settings.getLong("id" + i, -1);
				payments[i] = Message.findById(db, id);
			}
			DatabaseManager.getInstance(context).closeDatabase();   
		}
		return payments;
	}

	/**
	 * Save all payments awaiting confirmation
	 */
	public void savePayments() 
	{
		SQLiteDatabase db = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
		List<Message> resultMsgs = Message.findAwaitingConfirmation(db);
		DatabaseManager.getInstance(context.getApplicationContext()).closeDatabase();
		SharedPreferences settings = context.getSharedPreferences("com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Clearing first removes entries with indexes above the new count, so a shorter list
		// leaves no leftover keys.
		editor.clear();
		editor.putInt("count", resultMsgs.size());
		for (int i = 0; i < resultMsgs.size(); i++) {
			Message msg = resultMsgs.get(i);
			editor.putLong("id" + i, msg.getRowId());
			editor.putString("confirm" + i, msg.generatePaymentCode());
			editor.putString("error" + i, msg.generateSecondaryCode());
			editor.putString("optin" + i, msg.getOptinMtPattern());
			editor.putString("confirm_pattern" + i, msg.getConfirmPattern());
			editor.putString("failed_pattern" + i, msg.getFailedPattern());
		}
		EditorCompat.apply(editor);
	}

	private String[] readStrings(String key)
	{
		SharedPreferences settings = context.getSharedPreferences(
				"com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE);
		String[] texts = new String[settings.getInt("count", 0)];
		for (int i = 0; i < texts.length; i++) {
			// Missing entries come back as null, so the arrays may hold nulls; findPayment calls
			// paymentId.equals, which accepts them.
			texts[i] = settings.getString(key + i, null);
		}
		return texts;
	}

	/**
	 * Mark provided payment with given status and then broadcast that info to registered listener
	 * @param message
	 * @param status
	 */
	private void updateStatus(Message message, int status) 
	{
		// A null message, from an empty or unmatched code, is ignored without opening the
		// database.
		if(message != null) {

			// Mark payment accordingly
			SQLiteDatabase db = DatabaseManager.getInstance(context.getApplicationContext()).openDatabase();
			message.setBillingStatus(status);
			message.save(db);

			// Broadcast message to listener
			message.broadcastStatus(context);
			DatabaseManager.getInstance(context.getApplicationContext()).closeDatabase();

		}
	}

	private Message findPayment(String paymentId, String storage) {
		if( TextUtils.isEmpty(paymentId) ) 
		{
			return null;
		}
		String[] storedIds = readStrings(storage);
		int paymentIndex = -1;
		for(int i = 0; i < storedIds.length; i++) {
			// The first matching index wins, so a duplicated code resolves to the earliest stored
			// payment.
			if( paymentId.equals(storedIds[i]) ) {
				paymentIndex = i;
				break;
			}
		}
		if( paymentIndex < 0 ) 
		{
			return null;
		}

		long messageId = context.getSharedPreferences(
				"com.obbelia.android.PREFS_PENDING", Context.MODE_PRIVATE).getLong("id" + paymentIndex, -1);
		Message payment = Message.findById(DatabaseManager.getInstance(context.getApplicationContext()).openDatabase(), messageId);
		DatabaseManager.getInstance(context).closeDatabase();
		return payment;
	}
}
