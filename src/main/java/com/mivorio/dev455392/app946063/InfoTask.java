package com.mivorio.dev455392.app946063;

import android.os.AsyncTask;

/**
 * A track-info lookup, whichever kind: a screen keeps the one that runs in a single field and
 * cancels it when the progress dialog is cancelled or the screen goes.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
