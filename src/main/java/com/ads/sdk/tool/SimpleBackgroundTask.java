package com.ads.sdk.tool;

/**
 * Adds nothing; subclasses still implement doInBackground and run once.
 */
public abstract class SimpleBackgroundTask<Params, Progress, Result>
		extends BackgroundTask<Params, Progress, Result> {
}
