package com.obbelia.android.lib.model;

/**
 * The result of a service fetch: the loaded service or the error, as LoadListener has them.
 */
public interface FetchResultListener extends LoadListener
{

}
