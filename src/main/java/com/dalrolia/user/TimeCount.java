package com.dalrolia.user;

import android.os.CountDownTimer;

/**
 * The countdown of the "get code" buttons: it hands each tick and the end to its listener, on
 * the thread that started it (the UI thread).
 */
public class TimeCount extends CountDownTimer {

	public interface ITimeCountListener {
		void onTick(long millisUntilFinished);

		void onFinish();
	}

	private ITimeCountListener listener;

	/**
	 * Both values are in milliseconds, e.g. 60000 and 1000 tick once a second for a minute.
	 */
	public TimeCount(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setTimeCountListener(ITimeCountListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// A listener must be set before start(), because both callbacks call it unchecked.
		listener.onTick(millisUntilFinished);
	}

	@Override
	public void onFinish() {
		listener.onFinish();
	}
}
