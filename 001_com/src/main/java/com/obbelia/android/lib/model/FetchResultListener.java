package com.obbelia.android.lib.model;

import java.io.IOException;

public interface FetchResultListener
{

    public void onResult(ActionContext serviceConfig);

    public void onFailure(IOException exception);

}
